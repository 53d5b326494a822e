package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.ArrayIndexing;

import fntd.core.options.FNTDoptions;
import fntd.core.output.FNTDoutput;

import ij.ImagePlus;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/**
 * Table of per-trackspot properties for the original, background-corrected and background images,
 * plus derived position, amplitude, background and width columns. It offers lookups by channel,
 * frame, slice and track.
 */
public class TrackspotResults {

    /* constants */
    public static final int IMAGE_IMG = 0;
    public static final int IMAGE_NIMG = 1;
    public static final int IMAGE_BIMG = 2;
    public static final int NO_IMAGES = 3;

    /**
     * Order must match IMAGE_IMG, IMAGE_NIMG and IMAGE_BIMG, because getColumnName indexes this
     * array with them.
     */
    final String[] imageColumnSuffix = {"total", "net", "bkg"};
    /**
     * Column layout: 0-19 are general spot properties, then three blocks of 17 image-specific
     * properties (20-36 original, 37-53 background-corrected, 54-70 background), then derived
     * columns 71-77. Moving one offset means shifting the others and NCOLS, which the CSV loader
     * checks against.
     */
    public static final int NCOLS_OFFSET_IMG = 20;
    public static final int NCOLS_OFFSET_NIMG = 37;
    public static final int NCOLS_OFFSET_BIMG = 54;

    public static final int NCOLS_OFFSET_DERIVED = 71;
    public static final int X_C = NCOLS_OFFSET_DERIVED;
    public static final int Y_C = NCOLS_OFFSET_DERIVED + 1;
    public static final int AMPLITUDE = NCOLS_OFFSET_DERIVED + 2;
    public static final int AMPLITUDE_TOTAL  = NCOLS_OFFSET_DERIVED + 3;
    public static final int BACKGROUND = NCOLS_OFFSET_DERIVED + 4;
    public static final int WIDTH = NCOLS_OFFSET_DERIVED + 5;
    public static final int SPH_ABBERATION_CORR_FACTOR = NCOLS_OFFSET_DERIVED + 6;
    public static final int NCOLS_DERIVED = 7;

    /**
     * 71 + 7 = 78 columns, the width of results and of every saved CSV file.
     */
    public static final int NCOLS  = NCOLS_OFFSET_DERIVED + NCOLS_DERIVED;

    final String[] deriveColumnNames = {"x.center.px", "y.center.px", "amplitude", "amplitude.total", "background", "width", "sph.abb.corr.factor"};

    /* attributes */
    double[][] results = null;

    /* constructor */

    /**
     *
     * @param org
     *      TrackspotResults object from which new object will be created.
     */
    public TrackspotResults(TrackspotResults org){
        this(org, false,null);
    }

    /**
     *
     * @param org
     *      TrackspotResults object from which new object will be created.
     *
     * @param filter
     *      If true, only trackspots flagged as valid will be copied.
     */
    public TrackspotResults(TrackspotResults org, boolean filter){
        this(org,filter,null);
    }

    /**
     *
     * @param org
     *      TrackspotResults object from which new object will be created.
     * @param options
     *      FNTD options. If provided derived columns are calculated.
     */
    public TrackspotResults(TrackspotResults org, FNTDoptions options){
        this(org,false, options);
    }

    /**
     *
     * @param org
     *      TrackspotResults object from which new object will be created.
     * @param filter
     *      If true, only trackspots flagged as valid will be copied (for Gauss amplitude
     *      methods also only those with a successful fit).
     * @param options
     *      FNTD options. If provided derived columns are calculated.
     */
    public TrackspotResults(TrackspotResults org, boolean filter, FNTDoptions options){

        boolean[] validTrackIdx;

        if (filter) {
            // The filter keeps spots flagged in the valid-track column. The Gauss check below runs
            // only when options are given.
            validTrackIdx = ArrayCasting.arrayCastToBool(org.results[FNTDtrackSpots.IN_VALID_TRACK]);
            if(options != null) {
                if(options.processingOptions.amplitudeMethod.startsWith("Gauss")){
                    /* a failed fit is marked by an amplitude of -1 */
                    boolean[] validGaussFit = new boolean[org.getNTrackSpots()];
                    for (int i = 0; i < validGaussFit.length; i++) {
                        // This reads the derived AMPLITUDE column of org, so org must already hold
                        // computed derived columns for a failed fit to be detected.
                        validGaussFit[i] = org.results[AMPLITUDE][i] != FNTDtrackSpots.GAUSS_FIT_FAILED;
                    }
                    // The combined mask is written back into validTrackIdx, so a spot survives
                    // only if it is in a valid track and its fit succeeded.
                    ArrayCalc.andArrays(validTrackIdx, validGaussFit, validTrackIdx);
                }
            }

            // Only rows whose mask entry is true are kept; the column count stays NCOLS.
            results = ArrayIndexing.get2DSubArray(org.results, validTrackIdx);
        }else{
            // Deep copy, so the new table shares no column arrays with org.
            results = new double[org.results.length][org.results[0].length];
            ArrayCalc.copy2DArray(org.results, results);
        }

        if(options != null) {
            // The image tables are rebuilt from the copied columns, so the derived columns reflect
            // these options rather than those org was built with.
            double[][][] trackSpotProperties = copyBackImageProperties();
            computeDerivedProperties(options, trackSpotProperties);
        }
    }

    /**
     * Fills results array with properties from input images.
     * @param ft
     *      trackSpots object containing spot positions
     * @param fo
     *      options object
     * @param img
     *      Original image
     * @param nimg
     *      Background-corrected image
     * @param bimg
     *      Background image
     * @throws InterruptedException
     *      If operation interupted.
     */
    public TrackspotResults(FNTDtrackSpots ft, FNTDoptions fo, ImagePlus img, ImagePlus nimg, ImagePlus bimg) throws InterruptedException {

        // With no images, only the general columns 0-19 are filled. The image blocks and derived
        // columns keep Java's default of 0.
        boolean generalPropertiesOnly = img == null && nimg == null && bimg == null;

        double[][][] trackSpotProperties = new double[NO_IMAGES][][];
        if(!generalPropertiesOnly){
            FNTDoutput.message("Getting trackspot properties for original image");
        }

        /* first get trackspot properties for image */
        trackSpotProperties[IMAGE_IMG] = ft.getProperties(fo, img, true, true);

        if(!generalPropertiesOnly) {
            FNTDoutput.message("Getting trackspot properties for processed image");

            /* then for background corrected normalized image */
            trackSpotProperties[IMAGE_NIMG] = ft.getProperties(fo, nimg, true, false);

            FNTDoutput.message("Getting trackspot properties for background image");

            /* then for background image */
            trackSpotProperties[IMAGE_BIMG] = ft.getProperties(fo, bimg, false, false);
        }

        // The spot count is taken from the length of the first property column of the
        // original-image table.
        results = new double[NCOLS][trackSpotProperties[IMAGE_IMG][0].length];

        /* copy into results table */
        copyImageProperties(trackSpotProperties, generalPropertiesOnly);

        // This return is required because the background-corrected and background tables are never
        // filled in this mode, and the derived computation can read them.
        if(generalPropertiesOnly) {
            return;
        }

        computeDerivedProperties(fo, trackSpotProperties);


    }

    /**
     * Fills results array with properties from input .csv file.
     *
     * @param filename
     *      Filename to read.
     * @param fo
     *      FNTD options.
     */
    public TrackspotResults(String filename, FNTDoptions fo){

        // Create a new file object
        File file = new File(filename);

        // Rows of the file, each split into its values
        List<List<String>> rows = new ArrayList<>();

        // create instance of scanner with the input file
        try{
            // instantiate the Scanner class
            Scanner inputStream = new Scanner(file);

            // this while loop checks all the line in the file
            while (inputStream.hasNext()) {
                String row = inputStream.nextLine();
                String[] values = row.split(",");
                rows.add(Arrays.asList(values));
            }
            inputStream.close();

        } catch (FileNotFoundException e) {
            FNTDoutput.error("File not found: " + filename);
        }

        // The first line is the header and is skipped, so a header plus 3 spot lines gives nRows =
        // 3.
        int nRows = rows.size()-1;
        int nCols = rows.get(0).size();

        /* check for validity */
        if(nRows == 0 || nCols != NCOLS){
            FNTDoutput.error(filename + " is not a valid trackspots result file!");
        }

        results = new double[nCols][nRows];

        for (int i = 0; i < nRows; i++) {
            List<String> row = rows.get(i + 1);
            for (int j = 0; j < nCols; j++) {
                // saveToCSV pads every value with spaces, so a field reads like " 12.5 ";
                // Double.parseDouble ignores surrounding whitespace. Line i+1 of the file becomes
                // entry i of each column.
                results[j][i] = Double.parseDouble(row.get(j));
            }
        }

        // Derived columns stored in the file are overwritten. The three image tables are rebuilt
        // from the stored columns and the derived block is recomputed with the options given here,
        // which may differ from those used when the file was written.
        double[][][] trackSpotProperties = copyBackImageProperties();
        computeDerivedProperties(fo, trackSpotProperties);

    }


    /**
     * Fill results array with image properties.
     * @param trackSpotProperties
     *      Image properties for original image, background correct image and background image.
     * @param generalPropertiesOnly
     *      Whether only general properties are stored.
     */
    private void copyImageProperties(double[][][] trackSpotProperties, boolean generalPropertiesOnly){
        /* general properties */
        ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_IMG], 0,
                NCOLS_OFFSET_IMG, results, 0);

        // The background-corrected and background tables are null in general-only mode, so the
        // block copies below must not run.
        if(generalPropertiesOnly) {
            return;
        }

        /* original image */
        ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_IMG], NCOLS_OFFSET_IMG,
                NCOLS_OFFSET_NIMG, results, NCOLS_OFFSET_IMG);
        /* normalized image */
        ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_NIMG], NCOLS_OFFSET_IMG,
                NCOLS_OFFSET_NIMG, results, NCOLS_OFFSET_NIMG);

        /* background image */
        ArrayCalc.copy2DArrayByColumn(trackSpotProperties[IMAGE_BIMG], NCOLS_OFFSET_IMG,
                NCOLS_OFFSET_NIMG, results, NCOLS_OFFSET_BIMG);
    }

    /**
     * Splits results table in 3d double array with image properties.
     * @return
     *      Image properties: dim1: image (3, original, background-corrected, background),
     *                        dim2: properties (37, order see FNTDtrackSpots.java),
     *                        dim3: trackspot number.
     */
    private double[][][] copyBackImageProperties(){
        /* general properties */
        double[][][] trackSpotProperties = new double[NO_IMAGES][FNTDtrackSpots.NCOLS_TOTAL][results[0].length];
        // General columns are copied into all three tables so each looks like a full property
        // table and can be indexed with the same FNTDtrackSpots constants.
        ArrayCalc.copy2DArrayByColumn(results, 0,
                NCOLS_OFFSET_IMG, trackSpotProperties[IMAGE_IMG], 0);
        ArrayCalc.copy2DArrayByColumn(results, 0,
                NCOLS_OFFSET_IMG, trackSpotProperties[IMAGE_NIMG], 0);
        ArrayCalc.copy2DArrayByColumn(results, 0,
                NCOLS_OFFSET_IMG, trackSpotProperties[IMAGE_BIMG], 0);

        /* original image */
        ArrayCalc.copy2DArrayByColumn(results, NCOLS_OFFSET_IMG,
                NCOLS_OFFSET_NIMG, trackSpotProperties[IMAGE_IMG], NCOLS_OFFSET_IMG);
        /* normalized image */
        ArrayCalc.copy2DArrayByColumn(results, NCOLS_OFFSET_NIMG,
                NCOLS_OFFSET_BIMG, trackSpotProperties[IMAGE_NIMG], NCOLS_OFFSET_IMG);
        /* background image */
        ArrayCalc.copy2DArrayByColumn(results, NCOLS_OFFSET_BIMG,
                NCOLS_OFFSET_DERIVED, trackSpotProperties[IMAGE_BIMG], NCOLS_OFFSET_IMG);

        return trackSpotProperties;
    }

    /**
     * Computes derived properties (amplitude, background, width, correction factor, etc.)
     * @param fo
     *      Options object.
     * @param trackSpotProperties
     *      Image properties: dim1: image (saved in IMAGE_IMG, IMAGE_NIMG and IMAGE_BIMG)
     *                        dim2: properties (order see FNTDtrackSpots.java),
     *                        dim3: trackspot number.
     */
    private void computeDerivedProperties(FNTDoptions fo, double[][][] trackSpotProperties){

        // The spot count comes from the original-image table; all three tables must have the same
        // spots in the same order.
        int nRows = trackSpotProperties[IMAGE_IMG][0].length;
        double[] wx = new double[nRows];
        double[] wy = new double[nRows];

        /* amplitude */

        switch (fo.correctionOptions.correctionBackground.toLowerCase()){
            // Without background correction, only the original-image table is read. The net
            // amplitude equals the total and the background is zero.
            case "none":
                /* take values from original image only, background is set to zero */

                /* amplitude column */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.MAX], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.Y0], results[Y_C]);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.SUM], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.Y0], results[Y_C]);
                        break;
                    case "gauss.amplitude":
                        // For a Gaussian fit the total is amplitude plus offset. For example,
                        // GAUSS_AMP 120 and GAUSS_OFFSET 30 give a total of 150, and below
                        // AMPLITUDE also becomes 150 and BACKGROUND 0.
                        ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], results[Y_C]);
                        break;
                    case "gauss.volume":
                        ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], results[Y_C]);
                        break;
                    default:
                        FNTDoutput.error("Please choose correct amplitude method.");
                }

                ArrayCalc.copyArray(results[AMPLITUDE_TOTAL], results[AMPLITUDE]);
                Arrays.fill(results[BACKGROUND],0.0);

                /* width in x */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WX], wx);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WX], wx);
                        break;
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WX], wx);
                        break;
                }

                /* width in y */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WY], wy);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.WY], wy);
                        break;
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_WY], wy);
                        break;
                }
                break;

            // For maximum and sum, the total comes from the original image and the background from
            // the background image. Position, net amplitude and widths always come from the
            // background-corrected image. For Gaussian methods, the fit on the corrected image
            // supplies everything: NIMG GAUSS_AMP 120 and GAUSS_OFFSET 5 give total 125, amplitude
            // 120 and background 5.
            case "mosaic":
                /* take values from background-corrected and background images */

                /* amplitude column */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.MAX], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.Y0], results[Y_C]);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.SUM], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.Y0], results[Y_C]);
                        break;
                    case "gauss.amplitude":
                        ArrayCalc.addArrays(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_OFFSET], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_Y0], results[Y_C]);
                        break;
                    case "gauss.volume":
                        ArrayCalc.addArrays(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOLOFF], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_Y0], results[Y_C]);
                        break;
                    default:
                        FNTDoutput.error("Please choose correct amplitude method.");
                }

                /* net amplitude column */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.MAX], results[AMPLITUDE]);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.SUM], results[AMPLITUDE]);
                        break;
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_AMP], results[AMPLITUDE]);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOL], results[AMPLITUDE]);
                        break;
                    default:
                        FNTDoutput.error("Please choose correct amplitude method.");
                }

                /* background column */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_BIMG][FNTDtrackSpots.MAX], results[BACKGROUND]);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_BIMG][FNTDtrackSpots.SUM], results[BACKGROUND]);
                        break;
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_OFFSET], results[BACKGROUND]);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_VOLOFF], results[BACKGROUND]);
                        break;
                    default:
                        FNTDoutput.error("Please choose correct amplitude method.");
                }

                /* width in x */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WX], wx);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WX], wx);
                        break;
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
                        break;
                }

                /* width in y */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "maximum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WY], wy);
                        break;
                    case "sum":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.WY], wy);
                        break;
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
                        break;
                }
                break;

            // The background is the offset of the Gaussian fit, so only the Gauss methods are
            // accepted. Amplitude and background come from the original-image fit, while the
            // widths below come from the background-corrected fit.
            case "gauss":
                /* take and store background specified by parameters of Gaussian fit */
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {

                    case "gauss.amplitude":
                        ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], results[AMPLITUDE_TOTAL]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], results[X_C]);
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], results[Y_C]);
                        break;
                    case "gauss.volume":
                        ArrayCalc.addArrays(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], results[AMPLITUDE_TOTAL]);
                        /* x center column */
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_X0], results[X_C]);
                        /* y center column */
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_Y0], results[Y_C]);
                        break;
                    case "maximum":
                    case "sum":
                    default:
                        FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
                }

                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_AMP], results[AMPLITUDE]);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOL], results[AMPLITUDE]);
                        break;
                    case "maximum":
                    case "sum":
                    default:
                        FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
                }

                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_OFFSET], results[BACKGROUND]);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_IMG][FNTDtrackSpots.GAUSS_VOLOFF], results[BACKGROUND]);
                        break;
                    case "maximum":
                    case "sum":
                    default:
                        FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
                }

                // Widths are read from the background-corrected table, unlike the amplitude and
                // background above.
                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WX], wx);
                        break;
                    case "maximum":
                    case "sum":
                    default:
                        FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
                }

                switch (fo.processingOptions.amplitudeMethod.toLowerCase()) {
                    case "gauss.amplitude":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
                        break;
                    case "gauss.volume":
                        ArrayCalc.copyArray(trackSpotProperties[IMAGE_NIMG][FNTDtrackSpots.GAUSS_WY], wy);
                        break;
                    case "maximum":
                    case "sum":
                    default:
                        FNTDoutput.error("Please choose suitable amplitude method for the chose background correction.");
                }

                break;
            default:
                FNTDoutput.error("Please choose correct background method.");
        }

        /* center PSF width column */
        fo.processingOptions.widthMethod.toLowerCase();
        // For example, wx 2.0 and wy 3.0 give 2.5 for "average" and 2.0 for "min".
        switch (fo.processingOptions.widthMethod.toLowerCase()) {
            case "average":
                ArrayCalc.avgArray(wx, wy, results[WIDTH]);
                break;
            case "x":
                ArrayCalc.copyArray(wx, results[WIDTH]);
                break;
            case "y":
                ArrayCalc.copyArray(wy, results[WIDTH]);
                break;
            case "min":
                ArrayCalc.minArray(wx, wy, results[WIDTH]);
                break;
            default:
                FNTDoutput.error("Please choose correct width method.");
        }

        // Every recomputation resets this factor to 1.0. A value set earlier through setColumn is
        // lost when a copy is built with options or a file is loaded.
        Arrays.fill(results[SPH_ABBERATION_CORR_FACTOR],1.0);
    }

    /**
     *
     * @return Column names of trackspots results.
     */
    public String[] getColumnNames(){

        String[] colNames = new String[NCOLS];

        for(int i = 0; i < NCOLS; i++){
            colNames[i] = getColumnName(i);
        }
        return colNames;
    }

    /**
     *
     * @param colIndex Column number
     * @return Column name of trackspots results.
     */
    public String getColumnName(int colIndex){

        if(colIndex >= 0 && colIndex < NCOLS){
            if(colIndex < NCOLS_OFFSET_IMG){
                return FNTDtrackSpots.COLUMN_NAMES[colIndex];
            }
            else if(colIndex >= NCOLS_OFFSET_IMG && colIndex < NCOLS_OFFSET_NIMG){
                // Each image block maps back to the same image-specific names plus a suffix. For
                // example, colIndex 40 gives COLUMN_NAMES[40 - 37 + 20 = 23] + ".net".
                return FNTDtrackSpots.COLUMN_NAMES[colIndex - NCOLS_OFFSET_IMG + NCOLS_OFFSET_IMG] + "." + imageColumnSuffix[IMAGE_IMG];
            }
            else if(colIndex >= NCOLS_OFFSET_NIMG && colIndex < NCOLS_OFFSET_BIMG){
                return FNTDtrackSpots.COLUMN_NAMES[colIndex - NCOLS_OFFSET_NIMG + NCOLS_OFFSET_IMG] + "." + imageColumnSuffix[IMAGE_NIMG];
            }
            else if(colIndex >= NCOLS_OFFSET_BIMG &&  colIndex < NCOLS_OFFSET_DERIVED){
                return FNTDtrackSpots.COLUMN_NAMES[colIndex - NCOLS_OFFSET_BIMG + NCOLS_OFFSET_IMG] + "." + imageColumnSuffix[IMAGE_BIMG];
            }
            else if(colIndex >= NCOLS_OFFSET_DERIVED){
                // For example, colIndex 71 gives "x.center.px".
                return deriveColumnNames[colIndex - NCOLS_OFFSET_DERIVED];
            }
        }
        // An index outside 0 to NCOLS-1 returns an empty string.
        return "";
    }

    /**
     * Saves results as a CSV file.
     *
     * @param filename
     *      Filename of the CSV file.
     * @throws IOException
     *      If file cannot be written.
     */
    public void saveToCSV(String filename) throws IOException {

        StringBuilder builder = new StringBuilder();

        /* make header */
        String[] columnNames = getColumnNames();
        String colRow = "";
        for (int i = 0; i < columnNames.length-1; i++){
            // The header is separated by ", ". Each data value is followed by " " and then ", "
            // except the last, so a row reads "1.0 , 2.0 ". The loader tolerates this padding.
            colRow += columnNames[i] + ", ";
        }
        colRow += columnNames[columnNames.length-1] + "\n";
        builder.append(colRow);

        // One line per spot; an empty table writes only the header.
        for(int j = 0; j < results[0].length; j++) {
            for (int i = 0; i < results.length; i++) {
                builder.append(results[i][j]).append(" ");
                if (i < results.length - 1) {
                    builder.append(", ");
                }
            }
            builder.append("\n");
        }

        // The whole file is built in memory before writing, and an existing file is overwritten.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            writer.write(builder.toString());
        }
    }

    /**
     *
     * @param channelIdx
     *      Channel index (starting with 0).
     * @param frameIdx
     *      Frame index (starting with 0).
     * @return Number of trackspots of given channel and frame.
     */
    public int getNTrackSpots(int channelIdx, int frameIdx){
        // Column 0 is used only to count the matching rows; any column would give the same length.
        return getColumnForChannelFrame(0, channelIdx, frameIdx).length;
    }

    /**
     *
     * @return Total number of trackspots (for all channels and frames).
     */
    public int getNTrackSpots(){
        return results[0].length;
    }

    /**
     *
     * @return Total number of tracks.
     */
    public int getNTracks(){
        int nTracks = 0;
        int nChannels = getNChannels();
        // Channel and frame counts come from the first row, so an empty table gives 0 tracks.
        int nFrames = getNFrames();

        for(int i = 0; i < nChannels; i++){
            for(int j = 0; j < nFrames; j++){
                nTracks += getNTracks(i, j);
            }
        }
        return nTracks;
    }

    /**
     *
     * @return Number of tracks of given channel and frame.
     */
    public int getNTracks(int channelIdx, int frameIdx){

        return getUniqueValidTrackNos(channelIdx, frameIdx).length;
    }

    /**
     *
     * @param channelIdx
     *      Channel index (starting with 0).
     * @param frameIdx
     *      Frame index (starting with 0).
     * @return Track numbers for a given channel and frame.
     */
    private int[] getTrackNos(int channelIdx, int frameIdx){
        return ArrayCasting.arrayCastToInt(getColumnForChannelFrame(FNTDtrackSpots.TRACK_NO, channelIdx, frameIdx));
    }

    /**
     *
     * @param channelIdx
     *      Channel index (starting with 0).
     * @param frameIdx
     *      Frame index (starting with 0).
     * @return Non-repeat track numbers (other than 0) for a given channel and frame.
     */
    public int[] getUniqueValidTrackNos(int channelIdx, int frameIdx){
        int trackNo;
        int[] trackNoColumn = getTrackNos(channelIdx, frameIdx);
        ArrayList<Integer> trackNosVector = new ArrayList<Integer>();

        for(int i = 0; i < trackNoColumn.length; i++){
            trackNo = trackNoColumn[i];
            // Track number 0 marks a spot outside any track and is skipped. Numbers keep the order
            // of their first appearance. contains scans the list, so the cost grows with the
            // square of the spot count.
            if(!trackNosVector.contains(trackNo)  && trackNo != 0){
                trackNosVector.add(trackNo);
            }
        }
        int[] trackNos = new int[trackNosVector.size()];
        for(int i = 0; i < trackNos.length; i++){
            trackNos[i] = trackNosVector.get(i);
        }
        return trackNos;
    }

    public double[][] getResults(){
        // The internal array is returned, not a copy, so writes through it change this object.
        return results;
    }

    /**
     *
     * @param channelIdx
     *      Channel index (starting with 0).
     * @param frameIdx
     *      Frame index (starting with 0).
     * @param trackNo
     *      Track number.
     * @return All columns of results array for given channel, frame and track number.
     */
    public double[][] getResultsForTrackNo(int channelIdx, int frameIdx, int trackNo){
        // Channel and frame numbers are stored 1-based, hence the +1. Track numbers are matched as
        // stored.
        int[] indices = ArrayIndexing.get3Indices(channelIdx + 1., results[FNTDtrackSpots.CHANNEL_NO],
                true, frameIdx + 1., results[FNTDtrackSpots.FRAME_NO],
                true, trackNo, results[FNTDtrackSpots.TRACK_NO],
                true);

        return ArrayIndexing.get2DSubArray(results, indices);
    }

    /** @return the first value of a column that holds the same value in every row, 0 for an empty table */
    private int getFirstValue(int colIndex){
        // Meant for columns that repeat one image-wide value in every row; only the first row is
        // read.
        return results[colIndex].length == 0 ? 0 : (int) results[colIndex][0];
    }

    public int getNPixelsX(){
        return getFirstValue(FNTDtrackSpots.N_PIXELS_X);
    }
    public int getNPixelsY(){
        return getFirstValue(FNTDtrackSpots.N_PIXELS_Y);
    }
    public int getNChannels(){
        return getFirstValue(FNTDtrackSpots.N_CHANNELS);
    }
    public int getNFrames(){
        return getFirstValue(FNTDtrackSpots.N_FRAMES);
    }
    public int getNSlices(){
        return getFirstValue(FNTDtrackSpots.N_SLICES);
    }
    public int getFirstSliceNo(){
        return getFirstValue(FNTDtrackSpots.FIRST_SLICE_NO);
    }

    /**
     *
     * @param colIndex
     *      Column index.
     * @param channelIdx
     *      Channel index (starting with 0).
     * @param frameIdx
     *      Frame index (starting with 0).
     * @param sliceIdx
     *      Slice index (starting with 0).
     * @return Column array for given channel, frame and slice number.
     */
    public double[] getColumnForChannelFrameSlice(int colIndex, int channelIdx, int frameIdx, int sliceIdx){
        // Channel, frame and slice numbers are stored 1-based, so index 0 selects number 1.
        int[] indices = ArrayIndexing.get3Indices(channelIdx + 1, results[FNTDtrackSpots.CHANNEL_NO],
                true,frameIdx + 1, results[FNTDtrackSpots.FRAME_NO],
                true, sliceIdx + 1, results[FNTDtrackSpots.SLICE_NO],
                true);

        return ArrayIndexing.getSubArray(results[colIndex], indices);
    }

    /**
     *
     * @param colIndex
     *      Column index.
     * @param channelIdx
     *      Channel index (starting with 0).
     * @param frameIdx
     *      Frame index (starting with 0).
     * @return Column array for given channel and frame.
     */
    public double[] getColumnForChannelFrame(int colIndex, int channelIdx, int frameIdx){
        int[] indices = ArrayIndexing.get2Indices(channelIdx + 1, results[FNTDtrackSpots.CHANNEL_NO],
                true,frameIdx + 1, results[FNTDtrackSpots.FRAME_NO],
                true);

        if (indices == null) return new double[0];  // no trackspot in this channel and frame
        return ArrayIndexing.getSubArray(results[colIndex], indices);
    }

    /**
     * @param colIndex
     *      Column index.
     * @param sliceIdx
     *      Slice index (starting with 0).
     * @return Column array for given slice number.
     */
    public double[] getColumnForSlice(int colIndex, int sliceIdx){
        int[] indices = ArrayIndexing.getIndices(sliceIdx + 1, results[FNTDtrackSpots.SLICE_NO],
                true);

        return ArrayIndexing.getSubArray(results[colIndex], indices);
    }

    /**
     *
     * @param colIndex
     *      Column index.
     * @param values
     *      Values to set.
     * @return Whether the number of values and the number of present rows match.
     */
    public boolean setColumn(int colIndex, double[] values){
        // On a length mismatch the column is left unchanged and false is returned.
        if(values.length != results[colIndex].length){
            return false;
        }
        System.arraycopy(values, 0, results[colIndex], 0, values.length);
        return true;
    }

    /**
     *
     * @param colIndex
     *      Column index.
     * @param sliceIdx
     *      Slice index (starting with 0).
     * @param values
     *      Values to set.
     */
    public void setColumnForSlice(int colIndex, int sliceIdx,  double[] values){

        // Slice numbers are 1-based. The values fill the matching rows in table order, so their
        // count should equal the number of rows in that slice.
        int[] indices = ArrayIndexing.getIndices(sliceIdx + 1, results[FNTDtrackSpots.SLICE_NO],
                true);

        ArrayIndexing.setSubColumn(results, colIndex, indices, values);
    }
}
