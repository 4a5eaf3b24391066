package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

import ij.plugin.filter.BackgroundSubtracter;
import ij.process.FloatProcessor;

/**
 * Divides the light by its background, made by ImageJ's sliding paraboloid, so the background's
 * light becomes 1.
 */
public class ParaboloidCorrector implements BGCorrector {

	private final double radius;
	private final boolean lightBackground;
	private final boolean presmoothing;

	public ParaboloidCorrector(double radius, boolean lightBackground, boolean presmoothing) {
		this.radius = radius;
		this.lightBackground = lightBackground;
		this.presmoothing = presmoothing;
	}

	@Override
	public LBR correct(LBR lbr) {
		// The light of lbr is overwritten in place, and lbr itself is returned.
		double[] l = lbr.getL();
		// The paraboloid's curvature is in grey levels, so it works on the 8-bit scale.
		double[] grey = new double[l.length];
		for (int i = 0; i < l.length; i++) {
			grey[i] = l[i] * 255;
		}
		FloatProcessor bg = new FloatProcessor(lbr.getWidth(), lbr.getHeight(), grey);
		// With createBackground true, bg is replaced by the background itself; grey keeps the
		// light, since this constructor turns the doubles into its own float array.
		new BackgroundSubtracter().rollingBallBackground(bg, radius, true, lightBackground, true, presmoothing, true);
		for (int i = 0; i < l.length; i++) {
			// Both values are on the 255 scale, so the ratio has no scale; a pixel as bright as
			// its background becomes 1.
			l[i] = grey[i] / bg.getf(i);
		}
		return lbr;
	}
}
