package ZalteTra.colorcorrector;

/**
 * One pixel as light and blue and red chromaticity.
 */
public class LBRpixel {

	/**
	 * b and r are chromaticities, 1/3 each for grey, and the green share is 1 - b - r.
	 */
	private final double l;
	private final double b;
	private final double r;

	public LBRpixel(double l, double b, double r) {
		this.l = l;
		this.b = b;
		this.r = r;
	}

	public double getL() {
		return l;
	}

	public double getB() {
		return b;
	}

	public double getR() {
		return r;
	}
}
