package ZalteTra.colorcorrector;

import ZalteTra.util.LBR;

import ij.ImagePlus;

import java.util.ArrayList;
import java.util.List;

/**
 * The pixels of a slice as LBRpixel entries, in pixel order.
 */
public class LBRlist {

	private final List<LBRpixel> list;

	/**
	 * The LBR slice has decided about the blue band already.
	 */
	public LBRlist(LBR lbr, boolean inventBlue) {
		double[] l = lbr.getL();
		double[] b = lbr.getB();
		double[] r = lbr.getR();
		// One entry per pixel; entry i is pixel i in row order.
		list = new ArrayList<>(l.length);
		for (int i = 0; i < l.length; i++) {
			list.add(new LBRpixel(l[i], b[i], r[i]));
		}
	}

	public LBRlist(ImagePlus img, boolean inventBlue) {
		// The light is not normalised, so L stays the mean of the channels on the 0 to 1 scale.
		this(new LBR(img.getProcessor(), inventBlue, false), inventBlue);
	}

	public List<LBRpixel> getLBRList() {
		return list;
	}
}
