package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackspotResults;


public class SphericalAbberationCorrector {
	public SphericalAbberationCorrector(TrackspotResults results, FNTDoptions options) { throw new UnsupportedOperationException("issue 7"); }
	public TrackspotResults getCorrectedResults() { throw new UnsupportedOperationException("issue 7"); }
}
