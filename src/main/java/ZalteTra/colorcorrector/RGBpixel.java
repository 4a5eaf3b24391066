package ZalteTra.colorcorrector;

/**
 * One pixel as red, green and blue on the 0 to 1 scale.
 */
public class RGBpixel {

	private final double[] pix;

	public RGBpixel(double r, double g, double b) {
		pix = new double[] { r, g, b };
	}

	/**
	 * The inverse of LBR: the channels sum to three times the light.
	 */
	public RGBpixel(LBRpixel p) {
		// Example: L 1 with B and R of 1/3 gives 1, 1 and 1; green is the share left after B and
		// R.
		this(3 * p.getL() * p.getR(), 3 * p.getL() * (1 - p.getB() - p.getR()), 3 * p.getL() * p.getB());
	}

	public double[] getPix() {
		return pix;
	}
}
