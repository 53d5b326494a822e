/* Stand-in for MOSAIC's feature point detection (mosaic.core.detection), which no registry serves. */
package mosaic.core.detection;

/**
 * A feature point (trackspot) found by the {@link FeaturePointDetector}: its refined position
 * (iX = column, iY = row, in pixels), its intensity moments and its non-particle discrimination score.
 */
public class Particle {
	public float iX, iY, iZ;
	public float lx, ly, lz;
	public float m0, m1, m2, m3, m4;
	public float nonParticleDiscriminationScore;

	private int frame;

	public Particle() { }
	public int getFrame() { return frame; }
	public void setFrame(int frame) { this.frame = frame; }
}
