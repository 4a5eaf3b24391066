package ZalteTra.colorcorrector;

import ij.ImagePlus;
import ij.process.ColorProcessor;

import java.util.stream.DoubleStream;
import java.util.stream.Stream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

/**
 * Colour corrections of r, g and b planes on the 0 to 1 scale, by channel gains or by the
 * background colour; each returns new planes.
 */
public class Corrector {

	// the planes of an RGB image on the 0 to 1 scale
	private double[][] getRGB(ImagePlus img) {
		// Only an RGB image is accepted; any other processor fails this cast.
		ColorProcessor cp = (ColorProcessor) img.getProcessor();
		double[][] rgb = new double[3][cp.getPixelCount()];
		for (int i = 0; i < rgb[0].length; i++) {
			int c = cp.get(i);
			// Packed as 0xRRGGBB, e.g. 0xff3300 gives 1, 0.2 and 0.
			rgb[0][i] = ((c >> 16) & 0xff) / 255.0;
			rgb[1][i] = ((c >> 8) & 0xff) / 255.0;
			rgb[2][i] = (c & 0xff) / 255.0;
		}
		return rgb;
	}

	private double[][] clip(double[][] rgb) {
		for (double[] ch : rgb) {
			for (int i = 0; i < ch.length; i++) {
				ch[i] = Math.min(1, Math.max(0, ch[i]));
			}
		}
		return rgb;
	}

	/**
	 * Multiplies each channel by its gain.
	 */
	public double[][] corrNorm(double[][] rgb, double[] g) {
		// The input planes are left as they are; each channel gets a new array, and g needs at
		// least three gains.
		double[][] result = new double[3][];
		for (int ch = 0; ch < 3; ch++) {
			final double gain = g[ch];
			result[ch] = DoubleStream.of(rgb[ch]).map(x -> x * gain).toArray();
		}
		return result;
	}

	public double[][] corrNorm(ImagePlus img, double[] g) {
		return corrNorm(getRGB(img), g);
	}

	/**
	 * corrNorm, then every value clamped to 0 to 1.
	 */
	public double[][] corrClip(double[][] rgb, double[] g) {
		return clip(corrNorm(rgb, g));
	}

	public double[][] corrClip(ImagePlus img, double[] g) {
		return corrClip(getRGB(img), g);
	}

	/**
	 * After the gains, scales so that the brightest fraction of all values is clipped to 1 and
	 * the rest spans 0 to 1.
	 */
	public double[][] corrIgnoreOutliers(double[][] rgb, double[] g, double outliers) {
		double[][] result = corrNorm(rgb, g);
		double[] all = Stream.of(result).flatMapToDouble(DoubleStream::of).toArray();
		// outliers is a fraction, so 0.01 asks for the 99th percentile of all three channels
		// together; the percentile must lie in (0, 100], so outliers must lie in [0, 1).
		double top = new Percentile().evaluate(all, (1 - outliers) * 100);
		for (double[] ch : result) {
			for (int i = 0; i < ch.length; i++) {
				// With top 0.99, 0.495 becomes 0.5 and 0.995 is clipped to 1.
				ch[i] = Math.min(1, ch[i] / top);
			}
		}
		return result;
	}

	public double[][] corrIgnoreOutliers(ImagePlus img, double[] g, double outliers) {
		return corrIgnoreOutliers(getRGB(img), g, outliers);
	}

	/**
	 * Corrects the colour by the gains but keeps each pixel's light, the mean of its channels.
	 */
	public double[][] corrHueOnly(double[][] rgb, double[] g) {
		double[][] result = corrNorm(rgb, g);
		for (int i = 0; i < result[0].length; i++) {
			// Sums stand in for the mean light, since the factor 3 cancels in the ratio.
			double light = rgb[0][i] + rgb[1][i] + rgb[2][i];
			double corrected = result[0][i] + result[1][i] + result[2][i];
			for (double[] ch : result) {
				// A pixel whose gains give black stays black; values may exceed 1, which
				// corrHueOnlyClip clamps.
				ch[i] = corrected > 0 ? ch[i] * light / corrected : 0;
			}
		}
		return result;
	}

	public double[][] corrHueOnly(ImagePlus img, double[] g) {
		return corrHueOnly(getRGB(img), g);
	}

	public double[][] corrHueOnlyClip(double[][] rgb, double[] g) {
		return clip(corrHueOnly(rgb, g));
	}

	public double[][] corrHueOnlyClip(ImagePlus img, double[] g) {
		return corrHueOnlyClip(getRGB(img), g);
	}

	/**
	 * Maps each channel linearly in two pieces: 0 to 0, the background's value to the
	 * background's grey, and 1 to 1.
	 */
	public double[][] corrPiecewise(double[][] rgb, RGBpixel bg) {
		double[] bgPix = bg.getPix();
		// The grey is the mean of the background's channels, e.g. 0.8, 0.6 and 0.4 give 0.6.
		double grey = DoubleStream.of(bgPix).average().getAsDouble();
		double[][] result = new double[3][];
		for (int ch = 0; ch < 3; ch++) {
			final double b = bgPix[ch];
			result[ch] = DoubleStream.of(rgb[ch])
					.map(x -> x <= b ? x * grey / b : 1 - (1 - x) * (1 - grey) / (1 - b)).toArray();
		}
		return result;
	}

	public double[][] corrPiecewise(ImagePlus img, RGBpixel bg) {
		return corrPiecewise(getRGB(img), bg);
	}
}
