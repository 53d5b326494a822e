package fntd.core.corrections;

import fntd.core.options.FNTDoptions;
import fntd.core.tracking.TrackResults;


public class AngularDependencyCorrector {
	public AngularDependencyCorrector(TrackResults results, FNTDoptions options) { throw new UnsupportedOperationException("issue 7"); }
	public TrackResults getCorrectedResults() { throw new UnsupportedOperationException("issue 7"); }
}
