package ZalteTra.util;

import ZalteTra.colorcorrector.BlueChannel;
import ZalteTra.colorcorrector.LBRpixel;
import ZalteTra.colorcorrector.RGBpixel;

import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.util.stream.DoubleStream;

/**
 * An RGB slice as light L (mean of the channels, 0 to 1) and blue and red chromaticities
 * B = b/(r+g+b) and R = r/(r+g+b) per pixel.
 */
public class LBR {

	private final int width;
	private final int height;
	/**
	 * Not final, since normalize replaces the array.
	 */
	private double[] l;
	private final double[] b;
	private final double[] r;

	public LBR(ImageProcessor ip, boolean inventBlue, boolean normalize) {
		ColorProcessor cp = (ColorProcessor) ip;
		width = cp.getWidth();
		height = cp.getHeight();
		int n = width * height;
		// ColorProcessor numbers its channels from 1: red, green, blue.
		byte[] red = cp.getChannel(1);
		byte[] green = cp.getChannel(2);
		// a missing blue band is taken from green, as BlueChannel.invent does
		byte[] blue = inventBlue && new BlueChannel(cp).isMissing() ? green : cp.getChannel(3);
		l = new double[n];
		b = new double[n];
		r = new double[n];
		for (int i = 0; i < n; i++) {
			double rv = (red[i] & 0xff) / 255.0;
			double gv = (green[i] & 0xff) / 255.0;
			double bv = (blue[i] & 0xff) / 255.0;
			double sum = rv + gv + bv;
			// Example: 0xff3300 has a sum of 1.2, so L is 0.4, B is 0 and R is 1/1.2.
			l[i] = sum / 3;
			// black has no colour: it is taken as grey
			b[i] = sum > 0 ? bv / sum : 1 / 3.0;
			r[i] = sum > 0 ? rv / sum : 1 / 3.0;
		}
		if (normalize) {
			// L is scaled so the brightest pixel has 1, while B and R stay; getRGBarray then gives
			// the planes brightened by the same factor. An all-black slice gives 0/0, which is
			// NaN.
			double max = DoubleStream.of(l).max().getAsDouble();
			l = DoubleStream.of(l).map(x -> x / max).toArray();
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public double[] getL() {
		return l;
	}

	public double[] getB() {
		return b;
	}

	public double[] getR() {
		return r;
	}

	/**
	 * The r, g and b planes on the 0 to 1 scale.
	 */
	public double[][] getRGBarray() {
		// Black comes back as 0, 0, 0 whatever its B and R, since L is 0.
		double[][] rgb = new double[3][l.length];
		for (int i = 0; i < l.length; i++) {
			double[] pix = new RGBpixel(new LBRpixel(l[i], b[i], r[i])).getPix();
			for (int ch = 0; ch < 3; ch++) {
				rgb[ch][i] = pix[ch];
			}
		}
		return rgb;
	}
}
