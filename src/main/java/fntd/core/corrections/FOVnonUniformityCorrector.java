package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;

import java.io.IOException;

public class FOVnonUniformityCorrector {
	public FOVnonUniformityCorrector(TrackResults results, FNTDoptions options) throws IOException { throw new UnsupportedOperationException("issue 7"); }
	public TrackResults getCorrectedResults() { throw new UnsupportedOperationException("issue 7"); }
}
