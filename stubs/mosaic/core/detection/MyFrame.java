/* Stand-in for MOSAIC's feature point detection (mosaic.core.detection), which no registry serves. */
package mosaic.core.detection;

import java.util.ArrayList;
import java.util.List;

/**
 * The particles detected in one frame.
 */
public class MyFrame {
	private final int frameNo;
	private List<Particle> particles = new ArrayList<Particle>();

	public MyFrame(int frameNo) { this.frameNo = frameNo; }

	/**
	 * Keeps the given particles as this frame's, each marked with this frame's number.
	 */
	public void setParticles(List<Particle> particles) {
		for (Particle p : particles) p.setFrame(frameNo);
		this.particles = particles;
	}

	public List<Particle> getParticles() { return particles; }
}
