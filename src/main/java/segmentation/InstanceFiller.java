/*
 * Builds a Weka data set of per-pixel hue, saturation and brightness, optionally labelled from a
 * ground-truth stack, on a SwingWorker background thread. The constructor fixes the layout: three
 * numeric features, then a three-valued nominal class at index 3. doInBackground fills the set,
 * and getInstances waits for it.
 */
package segmentation;

import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class InstanceFiller extends SwingWorker<Instances, Void> {
	
	private ArrayList<Attribute> featureVec;
	private List<ImageStack> imgStack;
	private ImagePlus gt = null;
	private final int nAttr = 3;
	private Instances set = null;

	public InstanceFiller(List<ImageStack> imgStack, ImagePlus gt) {
		
		this.imgStack = imgStack;
		this.gt = gt;
		
		// initial capacity: number of pixels in the GT image
		int size = gt != null ? gt.getWidth() * gt.getHeight() * gt.getNSlices() : 0;

		Attribute attr1 = new Attribute("H");
		Attribute attr2 = new Attribute("S");
		Attribute attr3 = new Attribute("B");

		List<String> classes = new ArrayList<String>(3);
		classes.add("ClassI");
		classes.add("ClassB");
		classes.add("ClassE");

		Attribute pixelClass = new Attribute("pixClass", classes);

		featureVec = new ArrayList<Attribute>();
		featureVec.add(attr1);
		featureVec.add(attr2);
		featureVec.add(attr3);
		featureVec.add(pixelClass);

		set = new Instances("Rel2", featureVec, size);
		set.setClassIndex(nAttr);

	}

	public InstanceFiller(List<ImageStack> imgStack) {
		this(imgStack, null);
	}

	/**
	 * Hexcone conversion on doubles. Brightness is the largest channel in the input's own scale,
	 * while hue and saturation are ratios. Example: r=1, g=0.5, b=0 gives saturation 1, greenc
	 * 0.5, bluec 1, hue (1-0.5)/6 ≈ 0.083.
	 */
	private double[] RGBtoHSBdouble(double r, double g, double b) {
		double cmax = r > g ? r : g;
		if (b > cmax)
			cmax = b;
		double cmin = r < g ? r : g;
		if (b < cmin)
			cmin = b;

		double brightness = cmax;
		double saturation;
		if (cmax != 0)
			saturation = (cmax - cmin) / cmax;
		else
			saturation = 0;
		double hue;
		if (saturation == 0)
			hue = 0;
		else {
			double delta = cmax - cmin;
			double redc = (cmax - r) / delta;
			double greenc = (cmax - g) / delta;
			double bluec = (cmax - b) / delta;
			if (r == cmax)
				hue = bluec - greenc;
			else if (g == cmax)
				hue = 2.0 + redc - bluec;
			else
				hue = 4.0 + greenc - redc;
			hue /= 6.0;
			// Negative only when red is largest and blue exceeds green. Wrapping keeps hue in [0,
			// 1).
			if (hue < 0)
				hue += 1.0;
		}
		return new double[] { hue, saturation, brightness };
	}

	@Override
	protected Instances doInBackground() throws Exception {
		ImageStack gtStack = null;
		byte[] gtPix = null;
		if (gt != null) {
			gtStack = gt.getStack();
		}
		// Each entry is one image as a float stack whose slices 1 to 3 are read as red, green and
		// blue. GT slice k+1 labels entry k. All entries must match the first entry's pixel count.
		int nSlices = imgStack.size();
		ImageStack imgSlice = imgStack.get(0);
		int imgSize = imgSlice.getWidth() * imgSlice.getHeight();
		
		for (int slice = 0; slice < nSlices; slice++) {

			ImageStack img = imgStack.get(slice);

			float[] r = (float[]) img.getProcessor(1).getPixels();
			float[] g = (float[]) img.getProcessor(2).getPixels();
			float[] b = (float[]) img.getProcessor(3).getPixels();
			if (gt != null) {
				gtPix = (byte[]) gtStack.getProcessor(slice + 1).getPixels();
			}
			for (int i = 0; i < imgSize; i++) {

				double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);

				DenseInstance instance = new DenseInstance(4);
				for (int attr = 0; attr < nAttr; attr++) {
					instance.setValue(attr, hsb[attr]);
				}
				// Without ground truth the class stays missing, as a new DenseInstance starts with
				// every value missing.
				if (gt != null) {
					int x = gtPix[i] & 0xff;
					Parameters.GT label = Parameters.gtMap.get(x);
					instance.setValue(nAttr, label.toInt()); 
				}
				set.add(instance);

			}

		}
		return set;
	}

	@Override
	protected void done() {

		try {
			// get waits for doInBackground and wraps any failure in ExecutionException. In that
			// case set keeps whatever it already held.
			set = get();
		} catch (InterruptedException | ExecutionException e) {
			e.printStackTrace();
		}
	}

	public Instances getInstances() {

		// execute must have been called first, since done blocks on get until the background work
		// ends.
		done();
		return set;
	}
}
