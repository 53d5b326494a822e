/* Stand-in for MOSAIC's feature point detection (mosaic.core.detection), which no registry serves. */
package mosaic.core.detection;

import ij.ImageStack;

import java.util.List;

public class FeaturePointDetector {
	public FeaturePointDetector(float globalMax, float globalMin) { throw new UnsupportedOperationException("issue 5"); }
	public void setDetectionParameters(float cutoff, float percentile, int radius, float absIntensityThreshold, boolean absolute) { throw new UnsupportedOperationException("issue 5"); }
	public List<Particle> featurePointDetection(ImageStack stack) { throw new UnsupportedOperationException("issue 5"); }
}
