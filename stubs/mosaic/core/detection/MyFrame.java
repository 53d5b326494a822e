/* Stand-in for MOSAIC's feature point detection (mosaic.core.detection), which no registry serves. */
package mosaic.core.detection;

import java.util.List;

public class MyFrame {
	public MyFrame(int frameNo) { throw new UnsupportedOperationException("issue 5"); }
	public void setParticles(List<Particle> particles) { throw new UnsupportedOperationException("issue 5"); }
	public List<Particle> getParticles() { throw new UnsupportedOperationException("issue 5"); }
}
