/* Stand-in for MOSAIC's feature point detection (mosaic.core.detection), which no registry serves. */
package mosaic.core.detection;

public class Particle {
	public float iX, iY, iZ;
	public float lx, ly, lz;
	public float m0, m1, m2, m3, m4;
	public float nonParticleDiscriminationScore;

	public Particle() { }
	public int getFrame() { throw new UnsupportedOperationException("issue 5"); }
	public void setFrame(int frame) { throw new UnsupportedOperationException("issue 5"); }
}
