/*
 * Runs the analysis from the terminal. It prints a banner, then parses a required sample ID, image
 * path and options-file path, plus an optional interactive flag. It then opens the image and loads
 * the options. From there it takes one of three paths: a single batch run that writes three CSV
 * files, a loop over every listed amplitude method that reuses the first run's raw trackspots, or
 * the GUI workflow. The process ends through System.exit, with status 1 when the arguments cannot
 * be parsed and 0 otherwise.
 */
package fntd.interfaces;

import fntd.About;
import fntd.core.FNTDworkflow;
import fntd.core.io.OpenImage;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.ImagePlus;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.xml.sax.SAXException;

public class CommandLine {

    public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException, InvalidFormatException, FNTDexception, TransformerException, InterruptedException {
        
        new About();
        // The banner is printed before any argument parsing, so it appears even when the arguments
        // are rejected.
        System.out.println("########################################################################");
        System.out.println("# This is " + About.getMessageTitle() + ", " + About.getBuildInfo());
        System.out.println("########################################################################");
        System.out.println("");
            
        // Define possible command line options
        Options cmdOptions = new Options();
        // The s, i and o options each take a value and are all required, so parsing fails unless
        // every one of them is given.
        Option argID = new Option("s", "sampleID", true, 
                "Sample ID");
        argID.setRequired(true);
        cmdOptions.addOption(argID);  
        Option argImage = new Option("i", "image", true, 
                "Input image file path");
        argImage.setRequired(true);
        cmdOptions.addOption(argImage);   
        Option argOptions = new Option("o", "options", true, 
                "Options file path");
        argOptions.setRequired(true);
        cmdOptions.addOption(argOptions);  
        // This option takes no value; its presence alone selects the GUI path.
        Option argInteractive = new Option("x", "interactive", false, 
                "Run with GUI");
        argInteractive.setRequired(false);
        cmdOptions.addOption(argInteractive);     
       
        
        // Parse command line options
        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        org.apache.commons.cli.CommandLine cmd;
        try {
            // DefaultParser throws on a missing required option or an unrecognised one; the
            // message and the usage text are then printed and the process exits with status 1. The
            // return that follows only satisfies definite assignment of cmd.
            cmd = parser.parse(cmdOptions, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("utility-name", cmdOptions);
            System.exit(1);
            return;
        }
        // Retrieve command line option values
        String sampleID = cmd.getOptionValue("s");
        String imageFilePath = cmd.getOptionValue("i");
        String optionsFilePath = cmd.getOptionValue("o");
        // hasOption yields false when -x is absent, so batch mode is the default.
        Boolean interactive = cmd.hasOption("x");
        // Run analysis based on command line options
        ImagePlus imp = OpenImage.open(imageFilePath);
        FNTDoptions options = new FNTDoptions(optionsFilePath, sampleID);
        if (!interactive) {
            // Batch use
            if (!"all".equals(options.processingOptions.amplitudeMethod)) {
                // Regular batch use
                FNTDworkflow wf = new FNTDworkflow(options, imp);
                // Output names are the sample ID plus a fixed suffix; for a sample ID of S1 the
                // files are S1_Tracks.csv, S1_TrackspotsRaw.csv and S1_Trackspots.csv.
                wf.run();
                wf.getResultingTracks();
                TrackResults dfTracks = wf.getTrackResults();
                dfTracks.saveToCSV(sampleID + "_Tracks.csv");
                TrackspotResults dfTrackspotsRaw = wf.getTrackspotResultsRaw();
                dfTrackspotsRaw.saveToCSV(sampleID + "_TrackspotsRaw.csv");
                TrackspotResults dfTrackspots = wf.getTrackspotResults();
                dfTrackspots.saveToCSV(sampleID + "_Trackspots.csv");      
            } else {
                // The user intends to compare different amplitude methods
                boolean firstRun = true;
                FNTDworkflow wf = null;
                TrackspotResults dfTrackspotsRaw = null;
                // Each pass overwrites amplitudeMethod on the shared options object before
                // building a workflow, so every run sees the current method, and options keeps the
                // last one afterwards. An empty list runs nothing and writes no files.
                for (String amplitudeMethod : options.processingOptions.amplitudeMethods) {
                    options.processingOptions.amplitudeMethod = amplitudeMethod;
                    // Only the first pass starts from the image and saves the raw trackspots.
                    // Later passes build the workflow from those saved raw trackspots instead of
                    // the image.
                    if (firstRun) {
                        wf = new FNTDworkflow(options, imp);
                        wf.run();
                        dfTrackspotsRaw = wf.getTrackspotResultsRaw();     
                        dfTrackspotsRaw.saveToCSV(sampleID + "_TrackspotsRaw.csv");
                        firstRun = false; 
                    } else {                   
                        wf = new FNTDworkflow(options, dfTrackspotsRaw);
                        wf.run();
                    }
                    // The files are named per method; for sample S1 and a method m they are
                    // S1_m_Tracks.csv and S1_m_Trackspots.csv, so runs with different methods do
                    // not overwrite each other.
                    wf.getTrackResults().saveToCSV(sampleID + "_" + amplitudeMethod + "_Tracks.csv");
                    wf.getTrackspotResults().saveToCSV(sampleID + "_" + amplitudeMethod + "_Trackspots.csv");
                }
            }
        } else {
            // Interactive use
            FNTDworkflow wf = new FNTDworkflow(options, imp);
            wf.runInteractively();
        }
        // The explicit exit ends the JVM even if other non-daemon threads are still running.
        System.exit(0);
    }
    
}
