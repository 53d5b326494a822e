package fntd.core.tracking;

import Commons.ArrayCalc;
import Commons.ArrayCasting;
import Commons.ArrayIndexing;
import Commons.WelfordAlgorithm;

import fntd.core.misc.ActualDepthFinder;
import fntd.core.options.FNTDoptions;

import ij.measure.CurveFitter;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class contains fitted and derived parameters of the tracks and tools how to compute them.
 * Input is a {@link TrackspotResults} object.
 */
public final class TrackResults {
    
    /**
     * Input particle tracks.
     */
    TrackspotResults dfTrackspots;
    
    /**
     * Processing options.
     */
    FNTDoptions options;
 
    /**
     * Column names of the track parameter matrix.
     * Includes both saved and calculated results.
     */
    final String[] columnNames = {
        // PRIMARY
        // Parameters collected from the input TrackspotResults and the track fits.
        "channel.no",
        "frame.no",
        "track.no",
        "valid.track",
        "n.pixels.x",
        "n.pixels.y",
        "n.channels",
        "n.frames",
        "n.slices",
        "first.slice.no",
        "x.start.px",
        "y.start.px",
        "x.end.px",
        "y.end.px",
        "slice.start",
        "slice.end",
        "no.slices",
        "no.trackspots",
        "mean.int",
        "sd.int",
        "mean.width",
        "sd.width",
        "xz.slope",
        "xz.intercept",
        "yz.slope",
        "yz.intercept",
        // DERIVED
        // Parameters calculated from the input results.
        "x.mean.px",
        "y.mean.px",
        "rel.sd.int",
        "rel.sd.width",
        "x.start.um",
        "x.end.um",
        "y.start.um",
        "y.end.um",
        "z.start.nom.um",
        "z.end.nom.um",
        "z.start.act.um",
        "z.end.act.um",
        "phi.deg",
        "theta.deg",
        "mean.xz.slope",
        "mean.yz.slope",
        "mean.phi.deg",
        "mean.theta.deg",
        "corr.xz.slope",
        "corr.yz.slope",
        "corr.phi.deg",
        "corr.theta.deg",
        "l.um",
        "l.act.um",
        "a.um2",
        "v.um3",
        "v.act.um3",
        // RESERVED
        // Parameters which need to be calculated separately.
        "angular.corr.factor",
        "sens.corr.factor",
        "sens.corr.frame.x",
        "sens.corr.frame.y",
        "sens.corr.x.abs.px",
        "sens.corr.y.abs.px",
        "fov.corr.factor"
    };
    
    final String CF_INT = "%4.0f";
    final String CF_FLOAT = "%7.3f";
    final String CF_EXP = "%5.4e";
    
    /**
     * Column format of the track parameter matrix.
     * Includes both saved and calculated results.
     */
    final String[] columnFormats = {
        // PRIMARY
        // Parameters collected from the input TrackspotResults and the track fits.
        CF_INT, // channel.no
        CF_INT, // frame.no
        CF_INT, // track.no
        CF_INT, // valid.track
        CF_FLOAT, // n.pixels.x
        CF_FLOAT, // n.pixels.y
        CF_FLOAT, // n.channels
        CF_FLOAT, // n.frames
        CF_INT, // n.slices
        CF_INT, // first.slice.no
        CF_INT, // x.start.px
        CF_INT, // y.start.px
        CF_INT, // x.end.px
        CF_INT, // y.end.px
        CF_INT, // slice.start
        CF_INT, // slice.end
        CF_INT, // no.slices
        CF_INT, // no.trackspots
        CF_EXP, // mean.int
        CF_EXP, // sd.int
        CF_EXP, // mean.width
        CF_EXP, // sd.width
        CF_EXP, // xz.slope
        CF_EXP, // xz.intercept
        CF_EXP, // yz.slope
        CF_EXP, // yz.intercept
        // DERIVED
        // Parameters calculated from the input results.
        CF_FLOAT, // x.mean.px
        CF_FLOAT, // y.mean.px
        CF_EXP, // rel.sd.int
        CF_EXP, // rel.sd.width
        CF_EXP, // x.start.um
        CF_EXP, // x.end.um
        CF_EXP, // y.start.um
        CF_EXP, // y.end.um
        CF_EXP, // z.start.nom.um
        CF_EXP, // z.end.nom.um
        CF_EXP, // z.start.act.um
        CF_EXP, // z.end.act.um
        CF_FLOAT, // phi.deg
        CF_FLOAT, // theta.deg
        CF_FLOAT, // mean.xz.slope
        CF_FLOAT, // mean.yz.slope
        CF_FLOAT, // mean.phi.deg
        CF_FLOAT, // mean.theta.deg
        CF_FLOAT, // corr.xz.slope
        CF_FLOAT, // corr.yz.slope
        CF_FLOAT, // corr.phi.deg
        CF_FLOAT, // corr.theta.deg
        CF_EXP, // l.um
        CF_EXP, // l.act.um
        CF_EXP, // a.um2
        CF_EXP, // v.um3
        CF_EXP, // v.act.um3
    	// RESERVED
        // Parameters which need to be calculated separately.
    	CF_EXP, // angular.corr.factor
    	CF_EXP, // sens.corr.factor
    	CF_INT, // sens.corr.frame.x
    	CF_INT, // sens.corr.frame.y
    	CF_FLOAT, // sens.corr.x.abs.px
    	CF_FLOAT, // sens.corr.y.abs.px
    	CF_EXP // fov.corr.factor
    };
    
    /**
     * Each index must match the position of its name in columnNames and its format in
     * columnFormats. Inserting a column means shifting all three together.
     */
    final public static int CHANNEL_NO = 0;
    final public static int FRAME_NO = 1;
    final public static int TRACK_NO = 2;
    final public static int VALID_TRACK = 3;
    final public static int N_PIXELS_X = 4;
    final public static int N_PIXELS_Y = 5;
    final public static int N_CHANNELS = 6;
    final public static int N_FRAMES = 7;
    final public static int N_SLICES = 8;
    final public static int FIRST_SLICE_NO = 9;
    final public static int X_START_PX = 10;
    final public static int Y_START_PX = 11;
    final public static int X_END_PX = 12;
    final public static int Y_END_PX = 13;
    final public static int SLICE_START = 14;
    final public static int SLICE_END = 15;
    final public static int NO_SLICES = 16;
    final public static int NO_TRACKSPOTS = 17;
    final public static int MEAN_INT = 18;
    final public static int SD_INT = 19;
    final public static int MEAN_WIDTH = 20;
    final public static int SD_WIDTH = 21;
    final public static int XZ_SLOPE = 22;
    final public static int XZ_INTERCEPT = 23;
    final public static int YZ_SLOPE = 24;
    final public static int YZ_INTERCEPT = 25;
    /**
     * NCOLS_PRIMARY = 25 + 1 = 26, so the first derived column sits at index 26.
     */
    final public static int NCOLS_PRIMARY = YZ_INTERCEPT + 1;
    final public static int X_MEAN_PX = NCOLS_PRIMARY;
    final public static int Y_MEAN_PX = NCOLS_PRIMARY + 1;
    final public static int REL_SD_INT = NCOLS_PRIMARY + 2;
    final public static int REL_SD_WIDTH = NCOLS_PRIMARY + 3;
    final public static int X_START_UM = NCOLS_PRIMARY + 4;
    final public static int X_END_UM = NCOLS_PRIMARY + 5;
    final public static int Y_START_UM = NCOLS_PRIMARY + 6;
    final public static int Y_END_UM = NCOLS_PRIMARY + 7;
    final public static int Z_START_NOM_UM = NCOLS_PRIMARY + 8;
    final public static int Z_END_NOM_UM = NCOLS_PRIMARY + 9;
    final public static int Z_START_ACT_UM = NCOLS_PRIMARY + 10;
    final public static int Z_END_ACT_UM = NCOLS_PRIMARY + 11;
    final public static int PHI_DEG = NCOLS_PRIMARY + 12;
    final public static int THETA_DEG = NCOLS_PRIMARY + 13;
    final public static int MEAN_XZ_SLOPE = NCOLS_PRIMARY + 14;
    final public static int MEAN_YZ_SLOPE = NCOLS_PRIMARY + 15;
    final public static int MEAN_PHI_DEG = NCOLS_PRIMARY + 16;
    final public static int MEAN_THETA_DEG = NCOLS_PRIMARY + 17;
    final public static int CORR_XZ_SLOPE = NCOLS_PRIMARY + 18;
    final public static int CORR_YZ_SLOPE = NCOLS_PRIMARY + 19;
    final public static int CORR_PHI_DEG = NCOLS_PRIMARY + 20;
    final public static int CORR_THETA_DEG = NCOLS_PRIMARY + 21;
    final public static int L_UM = NCOLS_PRIMARY + 22;
    final public static int L_ACT_UM = NCOLS_PRIMARY + 23;
    final public static int A_UM2 = NCOLS_PRIMARY + 24;
    final public static int V_UM3 = NCOLS_PRIMARY + 25;
    final public static int V_ACT_UM3 = NCOLS_PRIMARY + 26;
    /**
     * NCOLS_DERIVED = 52 - 26 + 1 = 27, since V_ACT_UM3 is at index 52.
     */
    final public static int NCOLS_DERIVED = V_ACT_UM3 - NCOLS_PRIMARY + 1;
    final public static int ANGULAR_CORR_FACTOR = NCOLS_PRIMARY + NCOLS_DERIVED;
    final public static int SENSFLUC_CORR_FACTOR = NCOLS_PRIMARY + NCOLS_DERIVED + 1;
    final public static int SENSFLUC_X_FRAME = NCOLS_PRIMARY + NCOLS_DERIVED + 2;
    final public static int SENSFLUC_Y_FRAME = NCOLS_PRIMARY + NCOLS_DERIVED + 3;
    final public static int SENSFLUC_X_MEAN_ABS_PX = NCOLS_PRIMARY + NCOLS_DERIVED + 4;
    final public static int SENSFLUC_Y_MEAN_ABS_PX = NCOLS_PRIMARY + NCOLS_DERIVED + 5;
    final public static int FOV_CORR_FACTOR = NCOLS_PRIMARY + NCOLS_DERIVED + 6;
    /**
     * NCOLS_RESERVED = 59 - 26 - 27 + 1 = 7, giving 60 columns in total, the same as the length of
     * columnNames.
     */
    final public static int NCOLS_RESERVED = FOV_CORR_FACTOR - NCOLS_PRIMARY - NCOLS_DERIVED + 1;
    
    /**
     * Track parameter matrix. 
     * Each array within 'properties' represents one particular parameter.
     * The size of the arrays is set by the number of tracks.
     * Order of the parameter arrays is set by 'columnNames'.
     */
    private double[][] properties;
    
    /**
     * Translates the input particle tracks into the {@link TrackResults} object.
     * Note that the reserved parameters are initialised with placeholder values.
     * @param dfTrackspots
     * @param options
     */
    public TrackResults(TrackspotResults dfTrackspots, FNTDoptions options) {
        // Order matters. gatherFromTrackspots allocates 'properties' and fixes which column
        // position belongs to which track. fitTracks reuses those positions, and
        // getDerivedProperties needs the fitted slopes and intercepts.
        this.dfTrackspots = dfTrackspots;
        this.options = options;
        
        // Initialise the main matrix of results.
        // First index selects the parameter, second index the track.
        gatherFromTrackspots();
        
        // Fill in the fitted parameters.
        fitTracks();
        
        // Fill in the derived parameters.
        getDerivedProperties();
    }
    
    /**
     * 
     * @return Original number of selected particle tracks.
     */
    public int getNTracks() { return properties[0].length; }
    /**
     * 
     * @return All parameters of the track.
     */
    public double[][] getProperties() { return properties; }
    /**
     * 
     * @return Parameter value display format.
     */
    public String[] getColumnFormats() { return columnFormats; }
    /**
     * 
     * @param colIndex The properties column index.
     * @return Parameter value display format.
     */
    public String getColumnFormat(int colIndex) { 
        // The bound uses columnNames, which is valid only while both arrays have the same length.
        // Any index out of range falls back to the same pattern as CF_EXP.
        if(colIndex >= 0 && colIndex < columnNames.length) {
            return columnFormats[colIndex]; 
        } else {
            return "%5.4e";
        }
    }
    /**
     * 
     * @return All parameter names.
     */
    public String[] getColumnNames() { return columnNames; }
    /**
     * 
     * @param colIndex The properties column index.
     * @return Parameter name, or an empty string for an invalid index.
     */
    public String getColumnName(int colIndex) { 
        if(colIndex >= 0 && colIndex < columnNames.length) {
            return columnNames[colIndex]; 
        } else {
            return "";
        }
    }
    /**
     * 
     * @param colIndex The properties column index.
     * @return Requested parameter for all tracks.
     */
    public double[] getColumn(int colIndex) { 
        // This returns the stored array itself, so writing into the result changes 'properties'.
        return properties[colIndex]; 
    }
    /**
     * 
     * @param values Values to be stored for the specified parameter.
     * @param colIndex The properties column index.
     */
    public void setColumn(double[] values, int colIndex) {
        // Exactly getNTracks() values are copied into the existing column. A shorter 'values'
        // array throws, and extra entries are ignored.
        for(int i=0; i<getNTracks(); i++) {
            this.properties[colIndex][i] = values[i];
        }
    }
    /**
     * Saves properties only.
     * Saves columnNames first.
     * Saves with commas.
     * @param filename
     */
    public void saveToCSV(String filename) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Save column names first.
        String colNames = "";
        for(int i=0; i<columnNames.length-1; i++) {
            colNames += columnNames[i] + ", ";
        }
        colNames +=  columnNames[columnNames.length-1] + "\n";
        builder.append(colNames);
        // Save data with comma delimiter.
        for(int j=0; j<properties[0].length; j++) {
            for(int i=0; i<properties.length; i++) {
                builder.append(properties[i][j])
                    .append(" ");
                if(i<properties.length-1){
                    builder.append(", ");
                }
            }
            builder.append("\n");
        }
        // FileWriter replaces an existing file. The try block closes the writer even when write
        // fails.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(filename))) {
            writer.write(builder.toString());
        }
    }
    
    /**
     * This copies data from the input 'dfTrackspots' into 'properties'.
     * It needs to be run before anything else gets called.
     */
    private void gatherFromTrackspots() {
        // Initialise the results array.
        properties = new double[NCOLS_PRIMARY + NCOLS_DERIVED + NCOLS_RESERVED][dfTrackspots.getNTracks()];
        
        // Tracks are numbered in channel, frame, track-number order. fitTracks must walk the same
        // loops in the same order, or fits land in other tracks' columns.
        int curTrackIdx = 0;
        for(int channelIdx=0; channelIdx<dfTrackspots.getNChannels(); channelIdx++) {
            for(int frameIdx=0; frameIdx<dfTrackspots.getNFrames(); frameIdx++) {
                int[] curTrackNos = dfTrackspots.getUniqueValidTrackNos(channelIdx, frameIdx);

                // Make sure there is at least one track in this frame.
                if(curTrackNos.length != 0) {
                    // Parse each track.
                    for(int i=0; i<curTrackNos.length; i++) {
                        int curTrackNo = curTrackNos[i];
                        double[][] curTrackspots = dfTrackspots.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);
                    
                        // Define basic properties.
                        properties[CHANNEL_NO][curTrackIdx] = curTrackspots[FNTDtrackSpots.CHANNEL_NO][0];
                        properties[FRAME_NO][curTrackIdx] = curTrackspots[FNTDtrackSpots.FRAME_NO][0];
                        properties[TRACK_NO][curTrackIdx] = curTrackNo;
                        // The track counts as valid (1) only if every one of its trackspots
                        // carries the in-valid-track flag.
                        properties[VALID_TRACK][curTrackIdx] = ArrayCalc.areAllTrue(ArrayCasting.arrayCastToBool(curTrackspots[FNTDtrackSpots.IN_VALID_TRACK])) ? 1 : 0;
                        properties[N_PIXELS_X][curTrackIdx] = curTrackspots[FNTDtrackSpots.N_PIXELS_X][0];
                        properties[N_PIXELS_Y][curTrackIdx] = curTrackspots[FNTDtrackSpots.N_PIXELS_Y][0];
                        properties[N_CHANNELS][curTrackIdx] = curTrackspots[FNTDtrackSpots.N_CHANNELS][0];
                        properties[N_FRAMES][curTrackIdx] = curTrackspots[FNTDtrackSpots.N_FRAMES][0];
                        // Convert to list for fancier manipulations.
                        Double[] sliceNosFlatObj = ArrayUtils.toObject(curTrackspots[FNTDtrackSpots.SLICE_NO]);
                        // Collections.min and max throw on a track without trackspots.
                        List sliceNos = Arrays.asList(sliceNosFlatObj);
                        // Calculate various slice positions.
                        properties[N_SLICES][curTrackIdx] = curTrackspots[FNTDtrackSpots.N_SLICES][0];
                        properties[FIRST_SLICE_NO][curTrackIdx] = curTrackspots[FNTDtrackSpots.FIRST_SLICE_NO][0];
                        properties[SLICE_START][curTrackIdx] = (double) Collections.min(sliceNos);
                        properties[SLICE_END][curTrackIdx] = (double) Collections.max(sliceNos);
                        // indexOf compares boxed Doubles by value and returns the first match. If
                        // a slice number occurs twice, the earliest trackspot is used.
                        int startSliceIdx = sliceNos.indexOf(properties[SLICE_START][curTrackIdx]);
                        int endSliceIdx = sliceNos.indexOf(properties[SLICE_END][curTrackIdx]);
                        // This counts list positions, not slice numbers. For slices [5, 6, 6, 7]
                        // it gives 4, while the slice span is 3. It equals the span only with one
                        // trackspot per slice in ascending order.
                        properties[NO_SLICES][curTrackIdx] = endSliceIdx - startSliceIdx + 1;
                        // Start and end positions of the track.
                        properties[X_START_PX][curTrackIdx] = curTrackspots[FNTDtrackSpots.X][startSliceIdx];
                        properties[Y_START_PX][curTrackIdx] = curTrackspots[FNTDtrackSpots.Y][startSliceIdx];
                        properties[X_END_PX][curTrackIdx] = curTrackspots[FNTDtrackSpots.X][endSliceIdx];
                        properties[Y_END_PX][curTrackIdx] = curTrackspots[FNTDtrackSpots.Y][endSliceIdx];
                        // This counts every trackspot of the track, including those excluded from
                        // the intensity and width statistics below.
                        properties[NO_TRACKSPOTS][curTrackIdx] = curTrackspots[0].length;
                        // Calculate intensity statistics.
                        // Use only the trackspots selected by the signal counter.
                        double[] ints = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.AMPLITUDE], ArrayIndexing.getIndices(0.0, curTrackspots[FNTDtrackSpots.BELOW_DIST], true));
                        WelfordAlgorithm wa = new WelfordAlgorithm(ints);
                        properties[MEAN_INT][curTrackIdx] = wa.getMean();
                        properties[SD_INT][curTrackIdx] = wa.getSD();
                        // Calculate width statistics for the same trackspots.
                        double[] psfs = ArrayIndexing.getSubArray(curTrackspots[TrackspotResults.WIDTH], ArrayIndexing.getIndices(0.0, curTrackspots[FNTDtrackSpots.BELOW_DIST], true));
                        wa = new WelfordAlgorithm(psfs);
                        properties[MEAN_WIDTH][curTrackIdx] = wa.getMean();
                        properties[SD_WIDTH][curTrackIdx] = wa.getSD();
                        
                        curTrackIdx++;
                    }
                }
            }
        }
    }
    
    /**
     * Fit tracks using the ImageJ curve fitter.
     */
    private void fitTracks() {
        // Must mirror the loop order in gatherFromTrackspots so that curTrackIdx points at the
        // same track.
        int curTrackIdx = 0;
        for(int channelIdx=0; channelIdx<dfTrackspots.getNChannels(); channelIdx++) {
            for(int frameIdx=0; frameIdx<dfTrackspots.getNFrames(); frameIdx++) {
                int[] curTrackNos = dfTrackspots.getUniqueValidTrackNos(channelIdx, frameIdx);

                // Make sure there is at least one track in this frame.
                if(curTrackNos.length != 0) {
                    // Parse each track.
                    for(int i=0; i<curTrackNos.length; i++) {
                        int curTrackNo = curTrackNos[i];
                        double[][] curTrackspots = dfTrackspots.getResultsForTrackNo(channelIdx, frameIdx, curTrackNo);
                    
                        double[] X = getX_um(curTrackspots[FNTDtrackSpots.X]);
                        double[] Y = getY_um(curTrackspots[FNTDtrackSpots.Y]);
                        double[] Z = getNominalZ_um(curTrackspots[FNTDtrackSpots.SLICE_NO], X, Y); 
                        // Lines are fitted against the refraction-corrected depths. The slopes are
                        // therefore µm of lateral shift per µm of actual depth.
                        Z = getActualZ_um(curTrackspots[FNTDtrackSpots.SLICE_NO], X, Y);
                        
                        // Fit tracks in the XZ plane.
                        if(curTrackspots[0].length > 1) {
                            // Depth is the independent variable, so the fit is x = a + b*z, with
                            // params[0] = a (intercept) and params[1] = b (slope).
                            CurveFitter cfx = new CurveFitter(Z, X);
                            cfx.doFit(CurveFitter.STRAIGHT_LINE);
                            double[] xParam = cfx.getParams();
                            properties[XZ_INTERCEPT][curTrackIdx] = xParam[0];
                            properties[XZ_SLOPE][curTrackIdx] = xParam[1];
                            // Fit tracks in the YZ plane.
                            CurveFitter cfy = new CurveFitter(Z, Y);
                            cfy.doFit(CurveFitter.STRAIGHT_LINE);
                            double[] yParam = cfy.getParams();
                            properties[YZ_INTERCEPT][curTrackIdx] = yParam[0];
                            properties[YZ_SLOPE][curTrackIdx] = yParam[1];
                        }
                        
                        curTrackIdx++;
                    }
                }
            }
        }
    }
    
    /**
     * This function updates properties with derived parameters.
     * Wrapper for other functions which calculate some subsets of derived parameters.
     * @return The updated track parameter matrix.
     */
    private double[][] getDerivedProperties() {
        // Define easy measurements.
        properties[X_MEAN_PX] = getXMean();
        properties[Y_MEAN_PX] = getYMean();
        properties[REL_SD_INT] = getRelSdIntensity();
        properties[REL_SD_WIDTH] = getRelSdWidth();
        // Depths below are evaluated at lateral position x = y = 0.
        double[] zeroes = new double[getNTracks()];
        Arrays.fill(zeroes, 0);
        
        // Angular properties.
        double[] zStart = new double[getNTracks()];     
        // Slice numbers mark slice centres. Start 3 and end 7 become 2.5 and 7.5, a span of 5
        // slices.
        ArrayCalc.addToArray(properties[SLICE_START], -0.5, zStart); // Get the beginning of trackspot's slice, not its centre.
        double[] zEnd = new double[getNTracks()];     
        ArrayCalc.addToArray(properties[SLICE_END], 0.5, zEnd); // Get the end of trackspot's slice, not its centre.
        // Start and end location of tracks.
        properties[Z_START_NOM_UM] = getNominalZ_um(zStart, zeroes, zeroes); // Get the beginning of trackspot's slice, not its centre. 
        properties[Z_START_ACT_UM] = getActualZ_um(zStart, zeroes, zeroes); // Get the beginning of trackspot's slice, not its centre.
        properties[Z_END_NOM_UM] = getNominalZ_um(zEnd, zeroes, zeroes); // Get the end of trackspot's slice, not its centre. 
        properties[Z_END_ACT_UM] = getActualZ_um(zEnd, zeroes, zeroes); // Get the end of trackspot's slice, not its centre.
        // Start and end locations of tracks from the fitted lines.
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_START_ACT_UM], properties[XZ_INTERCEPT], properties[X_START_UM]);
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_START_ACT_UM], properties[YZ_INTERCEPT], properties[Y_START_UM]);
        ArrayCalc.linEqArray(properties[XZ_SLOPE], properties[Z_END_ACT_UM], properties[XZ_INTERCEPT], properties[X_END_UM]);
        ArrayCalc.linEqArray(properties[YZ_SLOPE], properties[Z_END_ACT_UM], properties[YZ_INTERCEPT], properties[Y_END_UM]);
        // XZ and YZ angles.
        properties[PHI_DEG] = getAzimuth_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);
        properties[THETA_DEG] = getPolar_deg(properties[XZ_SLOPE], properties[YZ_SLOPE]);
        // Mean slopes over all tracks.
        double mean_xzSlope = ArrayCalc.getMeanValue(properties[XZ_SLOPE]);
        double mean_yzSlope = ArrayCalc.getMeanValue(properties[YZ_SLOPE]);
        // Fill the mean slopes as arrays for unification with the other array derived parameters.
        Arrays.fill(properties[MEAN_XZ_SLOPE], mean_xzSlope);
        Arrays.fill(properties[MEAN_YZ_SLOPE], mean_yzSlope);
        // Get mean sample angles.
        properties[MEAN_PHI_DEG] = getAzimuth_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);
        properties[MEAN_THETA_DEG] = getPolar_deg(properties[MEAN_XZ_SLOPE], properties[MEAN_YZ_SLOPE]);
        // 1) Correct angular properties.
        if(options.sampleOptions.surfaceParam_tiltCorrection){
            ArrayCalc.addToArray(properties[XZ_SLOPE], -1*mean_xzSlope, properties[CORR_XZ_SLOPE]);
            ArrayCalc.addToArray(properties[YZ_SLOPE], -1*mean_yzSlope, properties[CORR_YZ_SLOPE]);
        } else {
            // Copy rather than assign the arrays. The offset step writes in place and would
            // otherwise alter XZ_SLOPE and YZ_SLOPE.
            System.arraycopy(properties[XZ_SLOPE], 0, properties[CORR_XZ_SLOPE], 0, getNTracks());
            System.arraycopy(properties[YZ_SLOPE], 0, properties[CORR_YZ_SLOPE], 0, getNTracks());
        }
        // 2) Subtract the configured slope offsets.
        ArrayCalc.addToArray(properties[CORR_XZ_SLOPE], -1*options.sampleOptions.surfaceParam_xzSlopeOffset, properties[CORR_XZ_SLOPE]);
        ArrayCalc.addToArray(properties[CORR_YZ_SLOPE], -1*options.sampleOptions.surfaceParam_yzSlopeOffset, properties[CORR_YZ_SLOPE]);
        // Get corrected sample angles.
        properties[CORR_PHI_DEG] = getAzimuth_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);
        properties[CORR_THETA_DEG] = getPolar_deg(properties[CORR_XZ_SLOPE], properties[CORR_YZ_SLOPE]);
        
        // Get track lengths.
        double[] tmp = new double[getNTracks()];
        // L_UM = sqrt(dx² + dy² + dz²) with nominal dz, and L_ACT_UM uses actual dz. dx = 3, dy =
        // 4, dz = 12 gives 13. 'tmp' is overwritten at each step, so the squares must be added to
        // the column before the next difference is taken.
        ArrayCalc.subArrays(properties[X_END_UM], properties[X_START_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, properties[L_UM]);
        ArrayCalc.subArrays(properties[Y_END_UM], properties[Y_START_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_UM], properties[L_UM]);
        ArrayCalc.subArrays(properties[Z_END_NOM_UM], properties[Z_START_NOM_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_UM], properties[L_UM]);
        ArrayCalc.sqrtArray(properties[L_UM], properties[L_UM]);
        ArrayCalc.subArrays(properties[X_END_UM], properties[X_START_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, properties[L_ACT_UM]);
        ArrayCalc.subArrays(properties[Y_END_UM], properties[Y_START_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_ACT_UM], properties[L_ACT_UM]);
        ArrayCalc.subArrays(properties[Z_END_ACT_UM], properties[Z_START_ACT_UM], tmp);
        ArrayCalc.multArrays(tmp, tmp, tmp);
        ArrayCalc.addArrays(tmp, properties[L_ACT_UM], properties[L_ACT_UM]);
        ArrayCalc.sqrtArray(properties[L_ACT_UM], properties[L_ACT_UM]);
        // Without tracks there is no area or volume to fill in.
        if (getNTracks() == 0) {
            return properties;
        }
        // Get integrated projected area.
        double a_um2 = options.sampleOptions.voxelSize_x_um*properties[N_PIXELS_X][0] * options.sampleOptions.voxelSize_y_um*properties[N_PIXELS_Y][0];        
        Arrays.fill(properties[A_UM2], a_um2);
        // Get integrated projected volume for the nominal Z-depth estimate.
        Arrays.fill(properties[V_UM3], a_um2*options.sampleOptions.voxelSize_z_um*(properties[N_SLICES][0] - 1));
        // Get integrated projected volume for the actual Z-depth estimate.
        Arrays.fill(properties[V_ACT_UM3], a_um2*(ArrayCalc.getMaxValue(properties[Z_END_ACT_UM]) - ArrayCalc.getMinValue(properties[Z_START_ACT_UM])));
        
        return properties;
    }
    
    private double[] getX_um(double[] x_px) {
        return ArrayCalc.multArray(x_px, options.sampleOptions.voxelSize_x_um);    
    }
    
    private double[] getY_um(double[] y_px) {
        return ArrayCalc.multArray(y_px, options.sampleOptions.voxelSize_y_um);  
    }

    private double[] getNominalZ_um(double[] slice_no, double[] x_um, double[] y_um) {
        // Copy the options with refraction disabled to get the nominal depths.
        FNTDoptions noRefractionOptions = new FNTDoptions(options);
        // A numerical aperture of 1 and refractive indices of 1 on this copy are what make the
        // depth finder return nominal depths.
        noRefractionOptions.sampleOptions.opticalParam_NumAp = 1;
        noRefractionOptions.sampleOptions.opticalParam_n1 = 1;
        noRefractionOptions.sampleOptions.opticalParam_n2 = 1;
        return ActualDepthFinder.getActualDepths_um(slice_no, x_um, y_um, noRefractionOptions);    
    }

    private double[] getActualZ_um(double[] slice_no, double[] x_um, double[] y_um) {
        return ActualDepthFinder.getActualDepths_um(slice_no, x_um, y_um, options);    
    }

    private double[] getAzimuth_deg(double[] xzSlope, double[] yzSlope) {
        double[] phi_deg = new double[getNTracks()];
        for(int i=0; i<phi_deg.length; i++) {
            // With both slopes zero, atan2 could return ±180 when a slope is -0.0. This branch
            // forces 0.
            if(xzSlope[i] == 0 && yzSlope[i] == 0) {
                phi_deg[i] = 0;
            } else {
                phi_deg[i] = 180/Math.PI*Math.atan2(yzSlope[i], xzSlope[i]);
            }
        }
        return phi_deg;
    }

    private double[] getPolar_deg(double[] xzSlope, double[] yzSlope) {
        double[] theta_deg = new double[getNTracks()];
        for(int i=0; i<theta_deg.length; i++) {
            // 90 - atan(1/r) equals atan(r), the angle from the depth axis with r = sqrt(xz² +
            // yz²). r = 0.5 gives 26.57°. r = 0 makes 1/r infinite and theta 0.
            theta_deg[i] = 90 - 180/Math.PI*Math.atan(1/Math.sqrt(xzSlope[i]*xzSlope[i] + yzSlope[i]*yzSlope[i]));
        }
        return theta_deg;
    }

    private double[] getNSlices() {
        double[] nSlices = new double[getNTracks()];
        // Slices 3 to 7 give 7 - 3 + 1 = 5.
        ArrayCalc.subArrays(properties[SLICE_END], properties[SLICE_START], nSlices);
        ArrayCalc.addToArray(nSlices, 1, nSlices);
        return nSlices;
    }

    /**
     *  Computes the mean X position.
     *  Length is set by the number of tracks.
     * @return Mean X position of each track in pixels.
     */
    private double[] getXMean() {
        double[] xMean = new double[getNTracks()];
        // This is the midpoint of the start and end pixels, not the mean over all trackspots.
        // Start 10 and end 20 give 15.
        ArrayCalc.avgArray(properties[X_START_PX], properties[X_END_PX], xMean);
        return xMean;
    }

    /**
     *  Computes the mean Y position.
     *  Length is set by the number of tracks.
     * @return Mean Y position of each track in pixels.
     */
    private double[] getYMean() {
        double[] yMean = new double[getNTracks()];
        ArrayCalc.avgArray(properties[Y_START_PX], properties[Y_END_PX], yMean);
        return yMean;
    }

    /**
     * Computes the relative standard deviation of the intensity.
     * @return Relative intensity SD of each track.
     */
    private double[] getRelSdIntensity() {
        double[] relSdIntensity = new double[getNTracks()];
        // Relative SD = SD / mean. An SD of 5 with a mean of 50 gives 0.1.
        ArrayCalc.divArrays(properties[SD_INT], properties[MEAN_INT], relSdIntensity);
        return relSdIntensity;
    }

    /**
     * Computes the relative standard deviation of the width.
     * @return Relative width SD of each track.
     */
    private double[] getRelSdWidth() {
        double[] relSdWidth = new double[getNTracks()];
        ArrayCalc.divArrays(properties[SD_WIDTH], properties[MEAN_WIDTH], relSdWidth);
        return relSdWidth;
    }

    
}
