package ZalteTra.util;

import ij.ImageStack;
import ij.process.ColorProcessor;

public class RGB2Img {

	/**
	 * The three float planes (0 to 1) of the stack as an RGB slice of the same size; values
	 * outside 0 to 1 are clipped.
	 */
	public static ColorProcessor getSlice(ImageStack stack) {
		ColorProcessor cp = new ColorProcessor(stack.getWidth(), stack.getHeight());
		byte[][] channels = new byte[3][cp.getPixelCount()];
		for (int ch = 0; ch < 3; ch++) {
			// Stack slices are numbered from 1, and the first three must hold float pixels, or the
			// cast fails.
			float[] pix = (float[]) stack.getPixels(ch + 1);
			for (int i = 0; i < pix.length; i++) {
				// Example: 0.5 gives 127.5, which Math.round makes 128.
				channels[ch][i] = (byte) Math.round(Math.min(1, Math.max(0, pix[i])) * 255);
			}
		}
		cp.setRGB(channels[0], channels[1], channels[2]);
		return cp;
	}
}
