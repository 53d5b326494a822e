/*
 * Condenses a hyperstack into per-frame "flat cubes". Each frame's slices are cut into an nX by nY
 * grid of equal tiles. For every slice position, the tiles are then stacked and reduced with the
 * chosen ZProjector method into one tile-sized image. A dialog sets the grid, the method and the
 * outputs, after which the active image is split by frame, tiled, projected and shown. Two tables
 * collect the mean of each tile slice and of each result slice, and are shown at the end with
 * optional plots.
 */
package fntd.interfaces.imagej;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.GenericDialog;
import ij.gui.Plot;
import ij.measure.ResultsTable;
import ij.plugin.Duplicator;
import ij.plugin.ImageCalculator;
import ij.plugin.PlugIn;
import ij.plugin.ZProjector;

import java.util.ArrayList;

public class ProcessFlatCube implements PlugIn {

	/**
	 * The tile counts are static and fill the dialog's numeric fields, so the last grid entered is
	 * offered again on the next run in the same session; the checkbox statics are overwritten from
	 * the dialog but do not set its defaults.
	 */
	static int nX = 5;
	static int nY = 5;
	static boolean returnZAxisProfiles = true;
	static boolean returnTileWiseMeans = true;
        static boolean showPlots = false;
        static boolean returnNormalizedCubes = false;
        static boolean returnFrames = false;
	
	@Override
	public void run(String arg) {

            ResultsTable zAxisProfileTable = new ResultsTable();
            ResultsTable frameWiseMeansTable = new ResultsTable();
            ImageCalculator imageCalculator = new ImageCalculator();
            
            GenericDialog gd = new GenericDialog("FlatCubeCondenser");
            gd.addNumericField("Number of tiles in x: ", nX, 0);
	    gd.addNumericField("Number of tiles in y: ", nY, 0);
            gd.addChoice("Operation", ZProjector.METHODS, "Median");
            gd.addCheckbox("Return z axis profiles for resulting flat cubes", true);
            gd.addCheckbox("Return tile-wise means", true);
            gd.addCheckbox("Show plots (may look funny, only if z-axis/tile-wise are checked)", false);
            gd.addCheckbox("Return additionally flat-cubes to normalized to last image", false);
            gd.addCheckbox("Return additionally raw stacks for all frames", false);
            gd.showDialog();
            if (gd.wasCanceled()) {
                return;
            }
            nX = (int) gd.getNextNumber();
	    nY = (int) gd.getNextNumber();
            String method = gd.getNextChoice();
            // Falls back to the median when the chosen label matches no entry; otherwise the loop
            // leaves the index of the matching name, which is what ZProjector.setMethod takes.
            int methodIndex = ZProjector.MEDIAN_METHOD;
            for (int i = 0; i < ZProjector.METHODS.length; i++) {
                if (ZProjector.METHODS[i].equals(method)) {
                    methodIndex = i;
                }
            }
            returnZAxisProfiles = gd.getNextBoolean();
            returnTileWiseMeans = gd.getNextBoolean();
            showPlots = gd.getNextBoolean();
            returnNormalizedCubes = gd.getNextBoolean();
            returnFrames = gd.getNextBoolean();
            
            ImagePlus superImp = IJ.getImage();   
            
            // Integer division leaves pixels at the right and bottom edges in no tile, e.g. width
            // 1032 with 5 tiles gives dX 206 and drops the last 2 columns.
            int dX = superImp.getWidth()/nX;
            int dY = superImp.getHeight()/nY;
            ArrayList<ImagePlus> frameList = new ArrayList<ImagePlus>();
            int nFrames = superImp.getNFrames();
            // Any remainder when the stack size is not a multiple of the frame count is left out
            // of every frame.
            int nImagesPerFrame = superImp.getStackSize()/nFrames;
 
            ImageStack superStack = superImp.getImageStack();
            for (int i = 0; i < nFrames; i++) {
                ImageStack tmpStack = new ImageStack(superImp.getWidth(), superImp.getHeight());
                for (int j = 0; j < nImagesPerFrame; j++) {                  
                    // Stack slices are 1-based and taken frame by frame: with 4 slices per frame,
                    // frame index 1 takes stack slices 5 to 8.
                    tmpStack.addSlice(superStack.getProcessor(i*nImagesPerFrame+j+1));
                }
                ImagePlus tmpImp = new ImagePlus("Frame " + Integer.toString(i+1), tmpStack);
                frameList.add(tmpImp);
                if (returnFrames)
                    frameList.get(i).show();
            }
            
            for (int i = 0; i < nFrames; i++) {          
                ArrayList<ImagePlus> impList = new ArrayList<ImagePlus>();
                for (int iX = 0; iX < nX; iX++) {
                    for (int iY = 0; iY < nY; iY++) {
                        // Each tile is cropped by a rectangle ROI and duplicated across all slices
                        // of the frame, so impList ends up with nX*nY tile stacks ordered x outer,
                        // y inner.
                        frameList.get(i).setRoi(iX*dX, iY*dY, dX, dY);
                        ImagePlus tmpImp = new Duplicator().run(frameList.get(i));
                        impList.add(tmpImp);
                        for (int iZ = 0; iZ < tmpImp.getNSlices(); iZ++) {
                            tmpImp.setSlice(iZ+1);
                            frameWiseMeansTable.incrementCounter();
                            frameWiseMeansTable.addValue("flat.cube.no", i+1);
                            frameWiseMeansTable.addValue("tile.index.x", iX+1);
                            frameWiseMeansTable.addValue("tile.index.y", iY+1);
                            frameWiseMeansTable.addValue("tile.index.z", iZ+1);
                            frameWiseMeansTable.addValue("mean intensity", tmpImp.getProcessor().getStatistics().mean);
                        }
                    }
                }
                ImageStack resStack = new ImageStack(dX, dY);
                // For each slice position, the same slice of every tile is gathered into a
                // temporary stack and projected across tiles, giving one dX by dY slice of the
                // flat cube.
                for (int j = 0; j < nImagesPerFrame; j++) {
                    ImageStack tmpStack = new ImageStack(dX, dY);
                    for (ImagePlus tileImp : impList) {
                        tileImp.setSlice(j+1);
                        tmpStack.addSlice(tileImp.getProcessor());
                    }
                    ImagePlus tmpImp = new ImagePlus("tmpImg", tmpStack);
                    ZProjector zProjector = new ZProjector(tmpImp);
                    zProjector.setMethod(methodIndex);
                    zProjector.doProjection();
                    resStack.addSlice(zProjector.getProjection().getProcessor());
                }
                ImagePlus resImp = new ImagePlus("FlatCube " + Integer.toString(i+1), resStack);
                resImp.setSlice(resImp.getNSlices()/2);
                resImp.show();
                // Records the mean of each flat cube slice; these rows feed the z axis profile
                // table and plot.
                for (int j = 0; j < resImp.getNSlices(); j++) {
                    resImp.setSlice(j+1);
                    zAxisProfileTable.incrementCounter();
                    zAxisProfileTable.addValue("flat.cube.no", i+1);
                    zAxisProfileTable.addValue("slice.no", j+1);
                    zAxisProfileTable.addValue("intensity", resImp.getProcessor().getStatistics().mean);
                }
                if (returnNormalizedCubes) {
                    resImp = new ImagePlus("FlatCube " + Integer.toString(i+1) + " (normalized)", resStack);
                    resImp.setSlice(resImp.getNSlices());
                    // The last slice alone becomes the divisor; the calculator divides every slice
                    // of the stack by it in 32 bit, so the last slice of the result is 1 wherever
                    // it was nonzero.
                    ImagePlus resNormImp = new ImagePlus("Last slice", resImp.getProcessor());
                    resImp = imageCalculator.run("Divide create 32-bit stack", resImp, resNormImp);
                    resImp.show();        
                }
            }
            if (returnZAxisProfiles) {
                zAxisProfileTable.show("Z axis intensity profiles");
                if (showPlots) {
                    Plot zAxisProfilePlot = new Plot("Z axis intensity profiles", "slice no.", "intensity", zAxisProfileTable.getColumn(1), zAxisProfileTable.getColumn(2));
                    zAxisProfilePlot.show();
                }
            }
            if (returnTileWiseMeans) {
                frameWiseMeansTable.show("Tile-wise mean intensity");
                if (returnZAxisProfiles)
                    zAxisProfileTable.show("Z axis intensity profiles");
                if (showPlots) {
                    float[] iX = frameWiseMeansTable.getColumn(1);
                    float[] iY = frameWiseMeansTable.getColumn(2);
                    float[] iZ = frameWiseMeansTable.getColumn(3);
                    for (int i = 0; i < iX.length; i++) {
                        // Flattens the three 1-based indices into one running tile number for the
                        // x axis, x fastest, then y, then slice: with nX = nY = 5, x 2, y 3, slice
                        // 1 gives 2 + 10 + 0 = 12.
                        iX[i] = iX[i] + (iY[i]-1)*nX + (iZ[i]-1)*nX*nY;
                    }
                    Plot frameWiseMeansPlot = new Plot("Tile-wise mean intensity", "tile no.", "intensity", iX, frameWiseMeansTable.getColumn(4));
                    frameWiseMeansPlot.show();
                }
            }
	}
}
