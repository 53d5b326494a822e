/*
 * Builds a non-blocking ImageJ dialog that walks a user through one FNTD analysis step by step,
 * keeping all data in the shared workflow object (img, bimg, nimg, ft, dfTrackspots, dfTracks,
 * options). The steps run in a fixed order, enforced by enabling and disabling buttons. Loading an
 * image enables pre-processing. Pre-processing fills bimg and nimg and enables tracking and the
 * image buttons. Tracking sets ft, appends one row per run to four tables and enables evaluation
 * only when something was found. Evaluation turns ft into trackspot and track tables and applies
 * the correction steps in sequence.
 */
package fntd.core;

import Commons.Misc;

import fntd.core.corrections.AngularDependencyCorrector;
import fntd.core.corrections.FOVnonUniformityCorrector;
import fntd.core.corrections.SensitivityFluctuationCorrector;
import fntd.core.corrections.SphericalAbberationCorrector;
import fntd.core.display.FNTDdisplay;
import fntd.core.io.OpenImage;
import fntd.core.misc.AverageIntensityImage;
import fntd.core.misc.ImagePreProcessor;
import fntd.core.misc.TrackAndLink;
import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDexception;
import fntd.core.output.FNTDoutput;
import fntd.core.tracking.FNTDtrackSpots;
import fntd.core.tracking.TrackResults;
import fntd.core.tracking.TrackspotResults;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.YesNoCancelDialog;
import ij.io.OpenDialog;
import ij.io.SaveDialog;
import ij.measure.ResultsTable;

import java.awt.Button;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Font;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.nio.file.Paths;

/*
** Graphical workflow section of the FNTD tracker.
*/

public class WorkflowDialog extends NonBlockingGenericDialog {
    /**
     * Single holder of the analysis state; every listener reads and writes its fields at click
     * time, so a replaced options object or image is seen by the next action without further
     * wiring.
     */
    private final FNTDworkflow workflow;
    
    // members
    int runNo = 0;
    /**
     * Base directory for automatic file lookups (image, meta data and tracking parameter files);
     * starts as the JVM working directory and is moved to the folder of an imported R xml file.
     */
    String path;
    
    // Media
    ImagePlus avgImg = null;
    /**
     * Display over the average intensity image; rebuilt by showAvgIntensityImage and after each
     * tracking run, and given the loaded raw trackspots when results are read from file while it
     * exists.
     */
    FNTDdisplay avgImgDisplay = null;
    /**
     * Result of the latest tracking run, kept so that a newly built average intensity display can
     * overlay it; null until the first run finishes.
     */
    FNTDtrackSpots avgImgTracks = null;
    
    /**
     * Displays for the original, background and net images; each is replaced by a new FNTDdisplay
     * whenever its image is recreated.
     */
    public FNTDdisplay imgDisplay = null;
    public FNTDdisplay bimgDisplay = null;
    public FNTDdisplay nimgDisplay = null;
    
    // Buttons, Choice, Labels
    Button buttonLoadResults = null;
    /**
     * Buttons kept as fields because the listeners switch them on and off to hold the step order:
     * load, then pre-process, then track, then evaluate.
     */
    Button loadImageButton = null;
    Button preprocessButton = null;
    Button trackButton = null;
    Button evaluateButton = null;
    Button loadOptionsButton = null;
    Button avgIntensityButton = null;
    Button originalButton = null;
    Button backgroundButton = null;
    Button currentButton = null;
    Button resultsButton = null;
    
    // (to be) Images
    
    Choice imagesChoice = null;
    Label imagesChoiceLabel = null;
    
    /**
     * Status indicators turned green when a step is done and red when it is pending or
     * invalidated.
     */
    Label imageLoadedLabel;
    Label preprocessedLabel;
    Label trackedLabel;
    Label messageLabel;
    
    // Ready message
    
    final String readyMsg = "Ready";
    /**
     * Every text put into messageLabel is passed through Misc.fixedLengthString with this length.
     */
    final int messageLength = 100;
    
    // Results
    
    public ResultsTable trackingOptionsUsed = new ResultsTable();
    /**
     * Each tracking run adds one row to each of these three tables, so row i (counted from 0)
     * holds the settings used for run i+1.
     */
    public ResultsTable linkingOptionsUsed = new ResultsTable();
    public ResultsTable processingOptionsUsed = new ResultsTable();
    
    /**
     * trackingResults also gains one row per run; the three trackspot and track tables are reset
     * and refilled on every evaluation, so they only ever hold the latest evaluation.
     */
    public ResultsTable trackingResults = new ResultsTable();
    public ResultsTable trackspotsRawResults = new ResultsTable();
    public ResultsTable trackspotsResults = new ResultsTable();
    public ResultsTable tracksResults = new ResultsTable();
    
    /**
     * Lays out the option, load/save, workflow, optional, display, status and message panels in
     * that order, then sets the initial button states from whether workflow already holds an
     * image.
     */
    public WorkflowDialog(String title, FNTDworkflow workflow) throws FNTDexception, InterruptedException {
        super(title);
        this.workflow = workflow;
        
        // default path is user directory
        path = System.getProperty("user.dir");
        
        // options
        addMessage("Options", new Font("SansSerif", Font.BOLD, 15));
        // Each button here opens the dialog of one option group and edits that group in place
        // inside workflow.options, read fresh at each click.
        Panel optionsPanel = new Panel();
        
        Button buttonSampleOptions = new Button("Sample Options...");
        optionsPanel.add(buttonSampleOptions);
        buttonSampleOptions.addActionListener((ActionEvent e) -> {
            workflow.options.sampleOptions.getValuesViaDialog();
        });
        
        Button buttonProcessingOptions = new Button("Processing Options...");
        optionsPanel.add(buttonProcessingOptions);
        buttonProcessingOptions.addActionListener((ActionEvent e) -> {
            workflow.options.processingOptions.getValuesViaDialog();
        });
        
        Button buttonTrackerOptions = new Button("Tracker Options...");
        optionsPanel.add(buttonTrackerOptions);
        buttonTrackerOptions.addActionListener((ActionEvent e) -> {
            workflow.options.trackerOptions.getValuesViaDialog();
        });
        
        Button buttonLinkerOptions = new Button("Linker Options...");
        optionsPanel.add(buttonLinkerOptions);
        buttonLinkerOptions.addActionListener((ActionEvent e) -> {
            workflow.options.linkerOptions.getValuesViaDialog();
        });
        
        Button buttonCorrectionsOptions = new Button("Correction Options...");
        optionsPanel.add(buttonCorrectionsOptions);
        buttonCorrectionsOptions.addActionListener((ActionEvent e) -> {
            workflow.options.correctionOptions.getValuesViaDialog();
        });
        
        Button buttonBatchOptions = new Button("Batch Options...");
        optionsPanel.add(buttonBatchOptions);
        buttonBatchOptions.addActionListener((ActionEvent e) -> {
            workflow.options.runOptions.getValuesViaDialog();
        });
        
        addPanel(optionsPanel);
        
        // load / save options
        Panel loadSavePanel = new Panel();
        
        buttonLoadResults = new Button("Load Results from File...");
        loadSavePanel.add(buttonLoadResults);
        buttonLoadResults.addActionListener(new LoadResultsActionListener());
        // Starts disabled.
        buttonLoadResults.setEnabled(false);
        
        Button buttonLoadOptions = new Button("Load Options from File...");
        loadSavePanel.add(buttonLoadOptions);
        // Replaces the whole options object; the other listeners dereference workflow.options on
        // each click, so they use the new object from then on.
        buttonLoadOptions.addActionListener((ActionEvent e) -> {
            OpenDialog od = new OpenDialog("Load option file");
            try {
                workflow.options = new FNTDoptions(od.getPath(),"");
            }
            catch (Exception ex) {
                // If the constructor throws, the assignment does not happen and the previous
                // options stay active.
                FNTDoutput.warning("Error while loading option from file.");
            }
        }
        );
        
        Button buttonSaveOptions = new Button("Save Options to File...");
        loadSavePanel.add(buttonSaveOptions);
        buttonSaveOptions.addActionListener((ActionEvent e) -> {
            // Suggests the sample id as file name with the .xml extension.
            SaveDialog sd = new SaveDialog("Save option file", workflow.options.sampleID, ".xml");
            try {
                // Any exception while building the path or writing the XML, for instance when no
                // directory or file name comes back from the dialog, lands in the catch and
                // produces only a warning.
                String fullPath = Paths.get(sd.getDirectory(), sd.getFileName()).toAbsolutePath().toString();
                FNTDoutput.message("Saving options to: " + fullPath);
                workflow.options.saveAsXML(fullPath);
            }
            catch (Exception ex) {
                FNTDoutput.warning("Error while saving option to file: "+ex.getClass().getCanonicalName());
            }
        }
        );
        
        // Starts the multi-question import of R xml options, image meta data and tracking
        // parameters.
        loadOptionsButton = new Button("Import Options...");
        loadSavePanel.add(loadOptionsButton);
        loadOptionsButton.addActionListener(new LoadOptionsActionListener());
        
        addPanel(loadSavePanel);
        
        // workflow
        addMessage("Workflow actions", new Font("SansSerif", Font.BOLD, 15));
        Panel workflowPanel = new Panel();
        
        loadImageButton = new Button("Load image");
        loadImageButton.addActionListener(new LoadImageActionListener());
        workflowPanel.add(loadImageButton);
        
        preprocessButton = new Button("Pre-process image");
        preprocessButton.addActionListener(new PreprocessActionListener());
        workflowPanel.add(preprocessButton);
        
        // The label carries the number of the next run, so it reads run 1 before anything has been
        // tracked.
        trackButton = new Button(getTrackButtonLabel(runNo));
        trackButton.addActionListener(new TrackingActionListener());
        workflowPanel.add(trackButton);
        
        evaluateButton = new Button("Evaluate tracks");
        evaluateButton.addActionListener(new EvaluateActionListener());
        workflowPanel.add(evaluateButton);
        
        addPanel(workflowPanel);
        
        // optional actions
        addMessage("Optional actions", new Font("SansSerif", Font.BOLD, 15));
        Panel avgPanel = new Panel();
        
        avgIntensityButton = new Button("Show average intensity image");
        avgIntensityButton.addActionListener(new AvgIntensityActionListener());
        avgPanel.add(avgIntensityButton);
        
        Button trackingCopyButton = new Button("Copy tracking options to clipboard");
        // Puts the current tracker, linker and processing settings on the system clipboard as one
        // tab-separated line.
        trackingCopyButton.addActionListener(new WorkflowDialog.CopyOptionsActionListener());
        avgPanel.add(trackingCopyButton);
        
        addPanel(avgPanel);
        
        // Stays disabled until pre-processing has produced the net image the average is computed
        // from.
        avgIntensityButton.setEnabled(false);
        
        // Display 
        
        Panel backgroundPanel = new Panel();

        originalButton = new Button("Show original image");
        originalButton.addActionListener(new OriginalActionListener());
        backgroundPanel.add(originalButton);

        backgroundButton = new Button("Show background image");
        backgroundButton.addActionListener(new BackgroundActionListener());
        backgroundPanel.add(backgroundButton);
        
        currentButton = new Button("Show current net image");
        currentButton.addActionListener(new CurrentActionListener());
        backgroundPanel.add(currentButton);
        
        resultsButton = new Button("Show result tables");
        // Shows the per-run tables; the trackspot and track tables are shown by the evaluate step
        // itself.
        resultsButton.addActionListener((ActionEvent e) -> {
            trackingResults.show("Tracking results");
            trackingOptionsUsed.show("Tracking options");
            linkingOptionsUsed.show("Linking options");
            processingOptionsUsed.show("Processing options");
        });
        backgroundPanel.add(resultsButton);
        
        addPanel(backgroundPanel);
        
        // Background and net images exist only after pre-processing, which enables these two
        // buttons.
        backgroundButton.setEnabled(false);
        currentButton.setEnabled(false);
        
        // "status"
        addMessage("Status", new Font("SansSerif", Font.BOLD, 15));
        Panel statusPanel = new Panel();
        
        imageLoadedLabel = new Label("Image loaded");
        preprocessedLabel = new Label("Image preprocessed");
        trackedLabel = new Label("Tracks identified");
        
        statusPanel.add(imageLoadedLabel);
        statusPanel.add(preprocessedLabel);
        statusPanel.add(trackedLabel);
        
        addPanel(statusPanel);
        
        // console
        Panel messagePanel = new Panel();
        // Single-line status console: green "Ready" when idle, red text while tracking runs.
        messageLabel = new Label(Misc.fixedLengthString(readyMsg, messageLength));
        messageLabel.setForeground(Color.GREEN);
        messagePanel.add(messageLabel);
        addPanel(messagePanel);
        
        // set labels and buttons
        if (workflow.img == null) {
            loadImageButton.setEnabled(true);
            preprocessButton.setEnabled(false);
            imageLoadedLabel.setForeground(Color.RED);

        }
        else {
            // Building the display here is why the constructor declares InterruptedException.
            imgDisplay = new FNTDdisplay(workflow.img);
            loadImageButton.setEnabled(false);
            preprocessButton.setEnabled(true);
            imageLoadedLabel.setForeground(Color.GREEN);
        }
        
        // Pre-processing and tracking are always pending at start, even when an image was passed
        // in.
        preprocessedLabel.setForeground(Color.RED);
        trackedLabel.setForeground(Color.RED);
        
        // Tracking and evaluation become available only through the pre-process and tracking
        // listeners.
        trackButton.setEnabled(false);
        evaluateButton.setEnabled(false);
        
        // The OK and Cancel buttons of the underlying GenericDialog are relabelled; the workflow
        // itself is driven entirely by the panel buttons.
        setOKLabel("MakeDisappear...");
        setCancelLabel("Exit");

    }
    
    /**
     * runNo counts completed runs, so the label shows the next one: runNo 0 gives "Identify tracks
     * (run 1)", after two runs "run 3".
     */
    private String getTrackButtonLabel(int runNo) {
        return "Identify tracks (run "+(runNo+1)+")";
    }
    
    /*
    *Button action listeners.
    */
    private class LoadImageActionListener implements ActionListener {
        public LoadImageActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // Disabled first so the action cannot be started twice; only Cancel re-enables it, so
            // after a load the button stays off.
            loadImageButton.setEnabled(false);
            // try to load image from path
            YesNoCancelDialog yncd = new YesNoCancelDialog(null, "Load image","Try load image automatically by id (press no to load any image)?");
            if (yncd.cancelPressed()) {
                loadImageButton.setEnabled(true);
                return;
            }
            // automatic loading
            String imageFileName;
            if (yncd.yesPressed()) {
                // Joins base path, data folder and sample id, e.g. path "/data", dataPath
                // "images", sampleID "S1" gives "/data/images/S1.tif".
                imageFileName = Paths.get(path, workflow.options.runOptions.dataPath, workflow.options.sampleID + ".tif").toString();
            }
            // explicit selection of file by user
            else {
                OpenDialog od = new OpenDialog("Load an image...");
                imageFileName = od.getPath();
            }
            // The new image replaces workflow.img; any earlier background, net image and tracks
            // stay in the workflow until the next pre-process and tracking.
            workflow.img = OpenImage.open(imageFileName);
            try {
                imgDisplay = new FNTDdisplay(workflow.img);
            }
            catch (InterruptedException ex) {
                FNTDoutput.error("Interrupted exeption during FNTDdisplay init.");
            }
            imgDisplay.show();
            
            // A new image invalidates earlier pre-processing, so the pre-processed indicator goes
            // back to red and pre-processing is offered again.
            preprocessButton.setEnabled(true);
            imageLoadedLabel.setForeground(Color.GREEN);
            
            preprocessedLabel.setForeground(Color.RED);

        }
    }
    
    private class LoadResultsActionListener implements ActionListener {
        public LoadResultsActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // Reads a raw trackspot table from file into workflow.dfTrackspotsRaw, parsed with the
            // current options, in place of running the tracker.
            OpenDialog od = new OpenDialog("Load a results file (*_TrackspotsRaw.csv");
            String resultsFileName = od.getPath();
            workflow.dfTrackspotsRaw = new TrackspotResults(resultsFileName, workflow.options);
            
            // Check for matching dimensions of image file and results file
            if (workflow.dfTrackspotsRaw.getNChannels() != workflow.img.getNChannels() || workflow.dfTrackspotsRaw.getNFrames() != workflow.img.getNFrames() ||
                 ( workflow.dfTrackspotsRaw.getNSlices() != workflow.img.getNSlices() && workflow.dfTrackspotsRaw.getNSlices() != workflow.img.getNSlices()-1) ||
                 workflow.dfTrackspotsRaw.getNPixelsX() != workflow.img.getWidth() || workflow.dfTrackspotsRaw.getNPixelsY() != workflow.img.getHeight() ) {
                // Ask whether to continue despite the mismatch.
                YesNoCancelDialog yncd = new YesNoCancelDialog(null, "Warning!", "Dimensions in results file do not match image dimensions. Continue?");
                // Only Yes continues; No or Cancel return with dfTrackspotsRaw already replaced by
                // the file contents.
                if (!yncd.yesPressed()) {
                    return;
                }
            }
            
            // If pre-processing is still pending, the first registered listener of that button
            // (the PreprocessActionListener added in the constructor) is run with the same event,
            // so bimg and nimg exist before results are used.
            if (preprocessButton.isEnabled()) {
                preprocessButton.getActionListeners()[0].actionPerformed(event);
            }
            preprocessButton.setEnabled(false);
            
            // Only an existing average intensity display gets the loaded trackspots drawn as
            // overlay.
            if (avgImgDisplay != null) {
                avgImgDisplay.setTrackspotResults(workflow.dfTrackspotsRaw);
                avgImgDisplay.updateAndDrawOverlay();
            } 
            
            imageLoadedLabel.setForeground(Color.GREEN);
            trackedLabel.setForeground(Color.GREEN);
            
            messageLabel.setText(Misc.fixedLengthString(readyMsg, messageLength));
            messageLabel.setForeground(Color.GREEN);
        }
    }
    
    private class PreprocessActionListener implements ActionListener {
        public PreprocessActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // Pre-processing disables itself; only loading a new image turns it back on.
            preprocessButton.setEnabled(false);
            // preprocess image
            ImagePreProcessor ipp = null;
            try {
                // The preprocessor produces both the background image and the processed net image
                // that tracking and evaluation later use.
                ipp = new ImagePreProcessor(workflow.img, workflow.options);
            }
            catch (InterruptedException ex) {
                FNTDoutput.error("Da laueft was falsch...");
            }
            workflow.bimg = ipp.getBackgroundImage();
            workflow.nimg = ipp.getProcessedNetImage();

            // Titles carry the sample id so the windows can be told apart.
            workflow.bimg.setTitle(workflow.options.sampleID + " - background");
            workflow.nimg.setTitle(workflow.options.sampleID + " - preprocessed");
            
            try {
                // New displays replace the previous ones, so earlier pre-processing windows lose
                // their display objects here.
                bimgDisplay = new FNTDdisplay(workflow.bimg);
                bimgDisplay.show();
                
                nimgDisplay = new FNTDdisplay(workflow.nimg);
                nimgDisplay.show();
            }
            catch (InterruptedException ex) {
                FNTDoutput.error("Interrupted exeption during FNTDdisplay init.");
            }            
            
            // The average intensity image is shown automatically only for stacks with more than
            // one slice; for a single slice it can still be requested through its button.
            if (workflow.nimg.getNSlices() > 1) {
                try {
                    showAvgIntensityImage();
                }
                catch (InterruptedException ex) {
                    FNTDoutput.error("Interrupted exeption during FNTDdisplay init.");
                }
            }
            
            // Enables tracking and the three image buttons that need bimg or nimg.
            trackButton.setEnabled(true);
            avgIntensityButton.setEnabled(true);
            backgroundButton.setEnabled(true);
            currentButton.setEnabled(true);

            preprocessedLabel.setForeground(Color.GREEN);
            
            messageLabel.setText(Misc.fixedLengthString(readyMsg, messageLength));
            messageLabel.setForeground(Color.GREEN);
            
        }
    }
    
    private class TrackingActionListener implements ActionListener {
        public TrackingActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // The button is disabled and the console turns red for the length of the run; both are
            // restored at the end of this method.
            trackButton.setEnabled(false);
            messageLabel.setText(Misc.fixedLengthString("Finding trackspots (this may take a while...)", messageLength));
            messageLabel.setForeground(Color.RED);
            
            // The current position of the net image is saved because the display is rebuilt below;
            // it is restored before the overlay is drawn so the user stays on the same channel,
            // slice and frame.
            int sliceNo = workflow.nimg.getCurrentSlice();
            int frameNo = workflow.nimg.getFrame();
            int channelNo = workflow.nimg.getChannel();
            
            // actually find tracks (!)
            
            try {
                // Runs spot finding and linking on the net image; if an exception occurs it is
                // only reported, the assignment does not take place and workflow.ft keeps its
                // previous value for the rest of this method.
                workflow.ft = TrackAndLink.getResult(workflow.nimg, workflow.options);
            } catch (FNTDexception ex) {
                FNTDoutput.error("Something went wrong with tracking");
            } catch (InterruptedException ex) {
                FNTDoutput.error("Interrupted exeption during tracking.");
            }
            // runNo has not been incremented yet, so the first run is titled "run 1".
            workflow.nimg.setTitle(workflow.options.sampleID +" - run "+(runNo+1));
            // Kept so a later average intensity display can show the tracks of this run.
            avgImgTracks = workflow.ft;
            
            try {
                // Rebuilt with the tracking result so the net image shows the found tracks as
                // overlay.
                nimgDisplay = new FNTDdisplay(workflow.nimg, workflow.ft, workflow.options);
            }
            catch (InterruptedException ex) {
                FNTDoutput.error("Interrupted exeption during FNTDdisplay init.");
            }
            
            workflow.nimg.setPosition(channelNo, sliceNo, frameNo);
            nimgDisplay.updateAndDrawOverlay();
            nimgDisplay.show();
            workflow.nimg.getWindow().toFront();
            
            // The average intensity display is rebuilt only when that image exists and is visible,
            // so an open average window is updated with the new tracks.
            if (avgImg != null && avgImg.isVisible()) {
                try {
                    avgImgDisplay = new FNTDdisplay(avgImg, workflow.ft, workflow.options, false, true);
                }
                catch (InterruptedException ex) {
                    FNTDoutput.error("Interrupted exeption during FNTDdisplay init.");
                }
                avgImgDisplay.show();
                avgImg.getWindow().toFront();
            }
            
            // Update Results
            trackingOptionsUsed.incrementCounter();
            trackingOptionsUsed.addValue("id", workflow.options.sampleID);
            trackingOptionsUsed.addValue("radius", workflow.options.trackerOptions.rad);
            trackingOptionsUsed.addValue("cutoff", workflow.options.trackerOptions.cut);
            trackingOptionsUsed.addValue("percentile", workflow.options.trackerOptions.threshold);
            trackingOptionsUsed.addValue("absolute.threshold", (workflow.options.trackerOptions.absoluteThreshold) ? 1.0 : 0.0);
            
            linkingOptionsUsed.incrementCounter();
            linkingOptionsUsed.addValue("id", workflow.options.sampleID);
            linkingOptionsUsed.addValue("link.range", workflow.options.linkerOptions.linkRange);
            linkingOptionsUsed.addValue("weight.distance", workflow.options.linkerOptions.lSpace);
            linkingOptionsUsed.addValue("weight.intensity", workflow.options.linkerOptions.l_i);
            linkingOptionsUsed.addValue("weight.velocity", workflow.options.linkerOptions.l_v);
            linkingOptionsUsed.addValue("weight.angle", workflow.options.linkerOptions.l_a);
            linkingOptionsUsed.addValue("max_angle", workflow.options.linkerOptions.maxAngle);
            linkingOptionsUsed.addValue("angle_history", workflow.options.linkerOptions.angleHistory);
            linkingOptionsUsed.addValue("relink", (workflow.options.linkerOptions.relink) ? 1.0 : 0.0);
            linkingOptionsUsed.addValue("relink.cost_factor", workflow.options.linkerOptions.relink_cost_factor);
            linkingOptionsUsed.addValue("relink.distance", workflow.options.linkerOptions.relink_distance);
            
            
            processingOptionsUsed.incrementCounter();
            processingOptionsUsed.addValue("id", workflow.options.sampleID);
            processingOptionsUsed.addValue("min.no.trackspot", workflow.options.processingOptions.minNoTrackspots);
            processingOptionsUsed.addValue("min.no.slices", workflow.options.processingOptions.minNoSlices);
            processingOptionsUsed.addValue("evaluation.radius", workflow.options.processingOptions.evaluationRadius);
            processingOptionsUsed.addValue("critical.distance", workflow.options.processingOptions.criticalDistance);
            
            // One row per run with the sample id and the counts of trackspots and tracks found.
            trackingResults.incrementCounter();
            trackingResults.addValue("id", workflow.options.sampleID);
            trackingResults.addValue("trackspots found", workflow.ft.getNTrackSpots());
            trackingResults.addValue("tracks found", workflow.ft.getNTracks());
            
            // Incremented after all rows are added, so the rows and the net image title above use
            // the number of the run just finished.
            runNo++;
            
            trackButton.setLabel(getTrackButtonLabel(runNo));
            trackButton.setEnabled(true);
            
            // warn user if no trackspots / tracks are found.
            
            if (workflow.ft.getNTrackSpots() == 0 || workflow.ft.getNTracks() == 0) {
                evaluateButton.setEnabled(false);
                IJ.showMessage("Warning!", "No trackspots / tracks found - adjust settings?");
            }
            else {
                evaluateButton.setEnabled(true);
            }
            
            trackedLabel.setForeground(Color.GREEN);
            
            messageLabel.setText(Misc.fixedLengthString(readyMsg, messageLength));
            messageLabel.setForeground(Color.GREEN);

        }
    }
    
    private class EvaluateActionListener implements ActionListener {
        public EvaluateActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // Translate tacking results into results table / trackspot results
            try {
                // Combines the tracking result with the original, net and background images into a
                // trackspot table.
                workflow.dfTrackspots = new TrackspotResults(workflow.ft, workflow.options, workflow.img, workflow.nimg, workflow.bimg);
            }
            catch (InterruptedException ex) {
                FNTDoutput.error("Interrupted exeption during FNTDdisplay init.");
            }
            // The array is indexed [column][row]: the row count comes from the first column and
            // each row takes one value per column, so 3 columns of 50 values become 50 table rows
            // of 3 entries; this needs at least one column.
            double[][] dfTrackspotsTableRaw = workflow.dfTrackspots.getResults();
            
            // Reset so that repeated evaluations replace the table instead of appending to it.
            trackspotsRawResults.reset();
            
            for (int i = 0; i < dfTrackspotsTableRaw[0].length; i++) {
                trackspotsRawResults.incrementCounter();
                for (int j = 0; j < dfTrackspotsTableRaw.length; j++) {
                    trackspotsRawResults.addValue(workflow.dfTrackspots.getColumnName(j), dfTrackspotsTableRaw[j][i]);
                }
            }
            
            // Shown before any correction so the uncorrected values can be compared with the
            // corrected ones.
            trackspotsRawResults.show("Track Results (raw)");
            
            // now all the correction steps follow those steps...
            
            SphericalAbberationCorrector sac = new SphericalAbberationCorrector(workflow.dfTrackspots, workflow.options);
            
            workflow.dfTrackspots = sac.getCorrectedResults();
            
            workflow.dfTracks = new TrackResults(workflow.dfTrackspots, workflow.options);
            
            AngularDependencyCorrector adc = new AngularDependencyCorrector(workflow.dfTracks, workflow.options);
            
            workflow.dfTracks = adc.getCorrectedResults();
            
            // do sensitivity correction
            
            try {
                // On an IOException the error is reported, dfTracks keeps the result of the
                // previous step and the chain continues.
                SensitivityFluctuationCorrector sfc = new SensitivityFluctuationCorrector(workflow.dfTracks, workflow.options);
                workflow.dfTracks = sfc.getCorrectedResults();
            }
            catch (IOException ex) {
                FNTDoutput.error("Error while doing sensitivity correction: "+ex.getClass().getCanonicalName());
            }
            
            // do fov correction
            
            try {
                // Same handling as the sensitivity step: a failure skips only this correction.
                FOVnonUniformityCorrector fnc = new FOVnonUniformityCorrector(workflow.dfTracks, workflow.options);
                workflow.dfTracks = fnc.getCorrectedResults();
            }
            catch (IOException ex) {
                FNTDoutput.error("Error while doing FOV correction: "+ex.getClass().getCanonicalName());
            }
            
            // translate track table into table and show
            double[][] dfTracksTable = workflow.dfTracks.getProperties();
            // Filled in the same [column][row] layout as the trackspot tables, from the track
            // properties.
            tracksResults.reset();
            for (int i = 0; i < dfTracksTable[0].length; i++) {
                tracksResults.incrementCounter();
                for (int j = 0; j < dfTracksTable.length; j++) {
                    tracksResults.addValue(workflow.dfTracks.getColumnName(j), dfTracksTable[j][i]);
                }
            }
            
            tracksResults.show("Track Results");
            
            // dfTrackspots now holds the spherical-aberration-corrected trackspots set above, so
            // this table shows corrected values.
            double[][] dfTrackspotsTable = workflow.dfTrackspots.getResults();
            
            trackspotsResults.reset();
            
            for (int i = 0; i < dfTrackspotsTable[0].length; i++) {
                trackspotsResults.incrementCounter();
                for (int j = 0; j < dfTrackspotsTable.length; j++) {
                    trackspotsResults.addValue(workflow.dfTrackspots.getColumnName(j), dfTrackspotsTable[j][i]);
                }
            }
            
            trackspotsResults.show("Trackspot Results (after correction)");
        }
    }
    
    private class LoadOptionsActionListener implements ActionListener {
        public LoadOptionsActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // Asks three questions in turn; Cancel at any of them ends the whole import, while No
            // skips only that part and moves on.
            YesNoCancelDialog yncd = new YesNoCancelDialog(null, "Import options from xml file","Do you want to import image data from an FNTD R-package xml-file?");
            if (yncd.cancelPressed()) {
                return;
            }
            if (yncd.yesPressed()) {
                OpenDialog od = new OpenDialog("FNTD R-package xml-file");
                // A chooser that returns no path ends the import.
                if (od.getPath() == null) {
                    return;
                }
                // After reading the R xml, the base path moves to the folder of that file so later
                // automatic lookups resolve relative to it.
                workflow.options.readOldRstyleXML(od.getPath());
                // set default path
                path = Paths.get(od.getPath()).toAbsolutePath().getParent().toString();
                
            }
            
            yncd = new YesNoCancelDialog(null, "Import image meta data","Do you want to import image meta data from xls file?");
            if (yncd.cancelPressed()) {
                return;
            }
            if (yncd.yesPressed()) {
                // Yes takes the file named in the run options relative to the base path, No opens
                // a chooser.
                YesNoCancelDialog yncd2 = new YesNoCancelDialog(null, "Automatic import image meta data","Do you want to import image meta data from xls file given in options?");
                if (yncd2.cancelPressed()) {
                    return;
                }
                String metaDataPath;
                if (yncd2.yesPressed()) {
                    metaDataPath = Paths.get(path, workflow.options.runOptions.metaDataFile).toString();
                }
                else {
                    OpenDialog od = new OpenDialog("Meta data file");
                    metaDataPath = od.getPath();
                }

                try {
                    // readMetaDataXLS receives workflow.options.sampleID as it stands after
                    // selectID has run on the same file.
                    workflow.options.selectID( metaDataPath);
                    workflow.options.readMetaDataXLS(metaDataPath, workflow.options.sampleID);
                }
                catch (Exception e) {
                    // Any failure is reported with the path and the exception, and the import goes
                    // on to the tracking parameter question.
                    IJ.showMessage("Warning!", "Could not import image meta data from " + metaDataPath + ": " + e);
                }
            }
            
            yncd = new YesNoCancelDialog(null, "Import tracking parameters","Do you want to import tracking / linking / processing parameters from xls file?");
            if (yncd.cancelPressed()) {
                return;
            }
            if (yncd.yesPressed()) {
                YesNoCancelDialog yncd2 = new YesNoCancelDialog(null, "Automatic import","Do you want to import tracking / linking / processing parameters from xls file given in options?");
                if (yncd2.cancelPressed()) {
                    return;
                }           
                String trackingDataPath;
                if (yncd2.yesPressed()) {
                    // Resolved like the meta data file: base path plus the file name from the run
                    // options.
                    trackingDataPath = Paths.get(path, workflow.options.runOptions.trackingParFile).toString();
                }
                else {
                    OpenDialog od = new OpenDialog("Tracking data file");
                    trackingDataPath = od.getPath();
                }
                try {
                    // Reads the parameters for the current sample id; failures are reported and
                    // end the import.
                    workflow.options.readTrackingXLS(trackingDataPath, workflow.options.sampleID);
                }
                catch (Exception e) {
                    IJ.showMessage("Warning!", "Could not import tracking parameters from " + trackingDataPath + ": " + e);
                }
            }
        }   
    }
    
    /**
     * Closes any earlier average image, computes a new one from the current net image and builds
     * its display with the latest tracks, which are null before the first run. Callers must have
     * pre-processed, since workflow.nimg is used.
     */
    private void showAvgIntensityImage() throws InterruptedException {
        if (avgImg != null) avgImg.close();
        avgImg = AverageIntensityImage.getImage(workflow.nimg);
        avgImg.setTitle(workflow.options.sampleID + " - average intensity");
        avgImgDisplay = new FNTDdisplay(avgImg, avgImgTracks, workflow.options, false, true);
        avgImg.show();
    }
    
    private class AvgIntensityActionListener implements ActionListener {
        public AvgIntensityActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            try {
                // Can be pressed again after a new pre-processing or tracking run to recompute the
                // average from the current net image.
                showAvgIntensityImage();
            }
            catch (InterruptedException ex) {
                FNTDoutput.error("Interrupted exeption during FNTDdisplay init.");
            }
        }
    }
    
    private class OriginalActionListener implements ActionListener {
        public OriginalActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // Brings the original image to the front if one has been loaded.
            if (workflow.img != null) {
                workflow.img.show();
                workflow.img.getWindow().toFront();
            }
        }
    }
    
    /*
    *List listeners
    */
    private class ImagesChoiceItemListener implements ItemListener {
        public ImagesChoiceItemListener() {
            
        }
        
        public void itemStateChanged(ItemEvent e) {
        }
    }
    
    private class ImagesChoiceMouseListener implements MouseListener {
        public ImagesChoiceMouseListener() {
            
        }
        
        public void mouseClicked(MouseEvent e) {
            int selectedIndex = imagesChoice.getSelectedIndex();
        }
        public void mousePressed(MouseEvent e) {}
        public void mouseReleased(MouseEvent e) {
            int selectedIndex = imagesChoice.getSelectedIndex();
        }
        public void mouseEntered(MouseEvent e) {}
        public void mouseExited(MouseEvent e) {}       
    }
    
    /*
    Various images
    */
    private class BackgroundActionListener implements ActionListener {
        public BackgroundActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // Needs workflow.bimg, which exists once pre-processing has enabled this button.
            workflow.bimg.show();
            workflow.bimg.getWindow().toFront();

        }
    }
    
    private class CurrentActionListener implements ActionListener {
        public CurrentActionListener() {
            
        }
        
        public void actionPerformed(ActionEvent event) {
            // The net image's title carries the number of the last tracking run.
            workflow.nimg.show();
            workflow.nimg.getWindow().toFront();
        }
    }
    
    
    /*
    Copy tracking options listener
    */
    public class CopyOptionsActionListener implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            // One tab-separated line of 21 fields: sample id, tracker, linker and processing
            // settings in a fixed order, booleans as TRUE or FALSE; the last two go through
            // Double.toString, so a value of 3 appears as "3.0". It includes maxDisplacement and
            // radius, which the linking options table does not record.
            String optionsLine = workflow.options.sampleID+ "\t" + Integer.toString(workflow.options.trackerOptions.rad) + "\t" +
                Double.toString(workflow.options.trackerOptions.cut) + "\t" + Double.toString(workflow.options.trackerOptions.threshold) + "\t" +
                Boolean.toString(workflow.options.trackerOptions.absoluteThreshold).toUpperCase() + "\t" + Integer.toString(workflow.options.linkerOptions.linkRange) + "\t" +
                Double.toString(workflow.options.linkerOptions.maxDisplacement) + "\t"+ Double.toString(workflow.options.linkerOptions.radius) + "\t"+ 
                Double.toString(workflow.options.linkerOptions.lSpace) + "\t" + Double.toString(workflow.options.linkerOptions.l_i) + "\t" + 
                Double.toString(workflow.options.linkerOptions.l_v) + "\t"+ Double.toString(workflow.options.linkerOptions.l_a) + "\t"+
                Double.toString(workflow.options.linkerOptions.maxAngle) + "\t" + Integer.toString(workflow.options.linkerOptions.angleHistory) + "\t" +
                Boolean.toString(workflow.options.linkerOptions.relink).toUpperCase() + "\t" + Double.toString(workflow.options.linkerOptions.relink_cost_factor) + "\t"+
                Double.toString(workflow.options.linkerOptions.relink_distance) + "\t" + Double.toString(workflow.options.processingOptions.evaluationRadius) + "\t"+
                Double.toString(workflow.options.processingOptions.criticalDistance) + "\t" + Double.toString(workflow.options.processingOptions.minNoTrackspots) + "\t" +
                Double.toString(workflow.options.processingOptions.minNoSlices);
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Clipboard clipboard = toolkit.getSystemClipboard();
            StringSelection selection = new StringSelection(optionsLine);
            // Passing no owner means nothing is notified when the clipboard contents are later
            // replaced.
            clipboard.setContents(selection, null);
        }
    }
    
}
