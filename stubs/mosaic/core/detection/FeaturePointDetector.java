/* Stand-in for MOSAIC's feature point detection (mosaic.core.detection), which no registry serves. */
package mosaic.core.detection;

import ij.ImageStack;
import ij.plugin.filter.GaussianBlur;
import ij.plugin.filter.RankFilters;
import ij.process.FloatProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the feature points (trackspots) in the single slice of a stack: the intensities are normalised
 * with the given minimum and maximum, noise is suppressed (Gaussian smoothing less the local background),
 * local maxima above a threshold are taken as candidates, their positions are refined to the intensity
 * centroid within the particle radius, and candidates whose (m0, m2) lies apart from the others' are dropped.
 */
public class FeaturePointDetector {

	/** sigma of the Gaussian smoothing (correlation length of the noise) in pixels */
	static final double NOISE_SIGMA = 1.0;

	private final float globalMax;
	private final float globalMin;
	private float cutoff;
	private float percentile;
	private int radius;
	private float absIntensityThreshold;
	private boolean absolute;

	public FeaturePointDetector(float globalMax, float globalMin) {
		this.globalMax = globalMax;
		this.globalMin = globalMin;
	}

	/**
	 * @param cutoff candidates with a non-particle discrimination score below it are dropped (0 keeps all)
	 * @param percentile fraction of the brightest (noise-suppressed) pixels a candidate has to be among
	 * @param radius particle radius in pixels
	 * @param absIntensityThreshold least noise-suppressed intensity of a candidate in image units (absolute mode)
	 * @param absolute use absIntensityThreshold instead of percentile
	 */
	public void setDetectionParameters(float cutoff, float percentile, int radius, float absIntensityThreshold, boolean absolute) {
		this.cutoff = cutoff;
		this.percentile = percentile;
		this.radius = radius;
		this.absIntensityThreshold = absIntensityThreshold;
		this.absolute = absolute;
	}

	/**
	 * @return the particles detected in the first slice of the stack; iX, iY in pixels (pixel centres at
	 * integer positions), m0 the summed normalised intensity and m2 the second moment about the centroid
	 * within the radius, nonParticleDiscriminationScore the percentage of candidates (itself included) alike
	 * in (m0, m2), each weighted by a Gaussian of its distance in units of the candidates' standard deviations
	 */
	public List<Particle> featurePointDetection(ImageStack stack) {
		FloatProcessor fp = (FloatProcessor) stack.getProcessor(1).convertToFloat().duplicate();
		int width = fp.getWidth();
		int height = fp.getHeight();
		float range = globalMax - globalMin;
		fp.subtract(globalMin);
		fp.multiply(1.0 / range);

		/* noise suppression: smoothed image less the local background (mean within the radius) */
		FloatProcessor restored = (FloatProcessor) fp.duplicate();
		new GaussianBlur().blurGaussian(restored, NOISE_SIGMA, NOISE_SIGMA, 0.002);
		new RankFilters().rank(fp, radius, RankFilters.MEAN);
		float[] r = (float[]) restored.getPixels();
		float[] bkg = (float[]) fp.getPixels();
		for (int i = 0; i < r.length; i++) r[i] = Math.max(r[i] - bkg[i], 0f);

		float threshold;
		if (absolute) {
			threshold = absIntensityThreshold / range;
		} else {
			float[] sorted = r.clone();
			Arrays.sort(sorted);
			threshold = sorted[Math.min(Math.max((int) ((1.0 - percentile) * sorted.length), 0), sorted.length - 1)];
		}

		/* candidates: local maxima within the radius (grey dilation) above the threshold */
		FloatProcessor dilated = (FloatProcessor) restored.duplicate();
		new RankFilters().rank(dilated, radius, RankFilters.MAX);
		float[] d = (float[]) dilated.getPixels();
		List<Particle> candidates = new ArrayList<Particle>();
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int i = x + y * width;
				float v = r[i];
				/* a plateau of equal maxima counts once: at its pixel with no equal maximum left or above */
				if (v > 0 && v >= threshold && v == d[i] && (x == 0 || r[i - 1] != v || d[i - 1] != v)
						&& (y == 0 || r[i - width] != v || d[i - width] != v)) candidates.add(refine(r, width, height, x, y));
			}
		}

		/* non-particle discrimination in (m0, m2) */
		int n = candidates.size();
		double s0 = std(candidates, true);
		double s2 = std(candidates, false);
		List<Particle> particles = new ArrayList<Particle>();
		for (Particle p : candidates) {
			double score = 0;
			for (Particle q : candidates) {
				double z0 = (s0 > 0) ? (p.m0 - q.m0) / s0 : 0;
				double z2 = (s2 > 0) ? (p.m2 - q.m2) / s2 : 0;
				score += Math.exp(-0.5 * (z0 * z0 + z2 * z2));
			}
			p.nonParticleDiscriminationScore = (float) (100.0 * score / n);
			if (p.nonParticleDiscriminationScore >= cutoff) particles.add(p);
		}
		return particles;
	}

	/**
	 * Moves the centre to the intensity centroid within the radius, pixel by pixel while it lies more
	 * than half a pixel off, and takes m0 and m2 there.
	 */
	private Particle refine(float[] r, int width, int height, int cx, int cy) {
		double m0 = 0, ex = 0, ey = 0;
		for (int iter = 0; iter < 2 * radius + 1; iter++) {
			m0 = 0; ex = 0; ey = 0;
			for (int dy = -radius; dy <= radius; dy++) {
				for (int dx = -radius; dx <= radius; dx++) {
					int x = cx + dx, y = cy + dy;
					if (dx * dx + dy * dy > radius * radius || x < 0 || y < 0 || x >= width || y >= height) continue;
					float v = r[x + y * width];
					m0 += v;
					ex += dx * v;
					ey += dy * v;
				}
			}
			ex /= m0;
			ey /= m0;
			int sx = (ex > 0.5 && cx + 1 < width) ? 1 : (ex < -0.5 && cx > 0) ? -1 : 0;
			int sy = (ey > 0.5 && cy + 1 < height) ? 1 : (ey < -0.5 && cy > 0) ? -1 : 0;
			if (sx == 0 && sy == 0) break;
			cx += sx;
			cy += sy;
		}
		double m2 = 0;
		for (int dy = -radius; dy <= radius; dy++) {
			for (int dx = -radius; dx <= radius; dx++) {
				int x = cx + dx, y = cy + dy;
				if (dx * dx + dy * dy > radius * radius || x < 0 || y < 0 || x >= width || y >= height) continue;
				m2 += ((dx - ex) * (dx - ex) + (dy - ey) * (dy - ey)) * r[x + y * width];
			}
		}
		Particle p = new Particle();
		p.iX = (float) (cx + ex);
		p.iY = (float) (cy + ey);
		p.m0 = (float) m0;
		p.m2 = (float) (m2 / m0);
		return p;
	}

	private static double std(List<Particle> particles, boolean ofM0) {
		double sum = 0, sumSq = 0;
		for (Particle p : particles) {
			double v = ofM0 ? p.m0 : p.m2;
			sum += v;
			sumSq += v * v;
		}
		int n = particles.size();
		return (n > 1) ? Math.sqrt(Math.max(sumSq / n - (sum / n) * (sum / n), 0)) : 0;
	}
}
