package rgbstats;

import ij.process.ImageProcessor;

public class Percentile {

	/**
	 * The 8-bit value below which the fraction p of the pixels lies, divided by 255.
	 */
	public double getNormalizedPercentile(double p, ImageProcessor ip) {
		int[] hist = ip.getHistogram();
		double limit = p * ip.getPixelCount();
		long count = 0;
		int value = 0;
		// count is long, so the running sum of int bins cannot overflow; the last bin is taken
		// when the limit is never reached.
		while (value < hist.length - 1 && (count += hist[value]) < limit) {
			value++;
		}
		return value / 255.0;
	}
}
