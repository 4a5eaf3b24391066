package ZalteTra.colorcorrector;

/**
 * Running mean of packed RGB values on the 0 to 1 scale.
 */
public class RGBmean {

	private final double[] sum = { 0, 0, 0 };
	private int n = 0;

	public void add(int rgb) {
		sum[0] += ((rgb >> 16) & 0xff) / 255.0;
		sum[1] += ((rgb >> 8) & 0xff) / 255.0;
		sum[2] += (rgb & 0xff) / 255.0;
		n++;
	}

	public double[] getMean() {
		// With nothing added n is 0 and every mean is NaN.
		return new double[] { sum[0] / n, sum[1] / n, sum[2] / n };
	}
}
