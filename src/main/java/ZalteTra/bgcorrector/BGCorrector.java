package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

/**
 * Evens out the background light of a slice.
 */
public interface BGCorrector {
	/**
	 * May return the same LBR with its light changed in place.
	 */
	LBR correct(LBR lbr);
}
