package fntd.interfaces;

import fntd.core.FNTDworkflow;
import fntd.core.io.OpenImage;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;

public class R {
    
    public static int Test(int a, int b) {
        int c = a + b;
        System.out.println("Result: " + a + " + " + b + " = " + c + ".");
        return c;
    }

    public static void Analyze(String sampleID, String imageFileName, String optionsFileName) throws IOException, InvalidFormatException, ParserConfigurationException, TransformerException, FNTDexception, InterruptedException {

        ImagePlus imp = OpenImage.open(imageFileName);
        FNTDoptions options = new FNTDoptions(optionsFileName, sampleID);
        FNTDworkflow wf = new FNTDworkflow(options, imp);
        wf.run();
        wf.getResultingImage();
        wf.getResultingTracks();
        TrackspotResults dfTrackspots = wf.getTrackspotResults();
        TrackspotResults dfTrackspotsRaw = wf.getTrackspotResultsRaw();
        TrackResults dfTracks = wf.getTrackResults();
        // Results are written next to the image file
        Path dir = Paths.get(imageFileName).toAbsolutePath().getParent();
        dfTrackspotsRaw.saveToCSV(Paths.get(dir.toString(), sampleID + "_dfTrackspotsRaw.csv").toString());
        dfTrackspots.saveToCSV(Paths.get(dir.toString(), sampleID + "_dfTrackspots.csv").toString());
        dfTracks.saveToCSV(Paths.get(dir.toString(), sampleID + "_dfTracks.csv").toString());
    
    }
    
    
}
