/*
 * Wraps a trained Weka classifier that labels pixels by hue, saturation and brightness, and builds
 * labelled training sets with the same attributes. For prediction, fillHSB makes one unlabelled
 * instance per pixel of an RGB image, the classifier is run on each, and convertToImpPlus writes
 * chosen values into a float image. Every image must be width by height, because all buffers and
 * loops use the imgSize fixed at construction.
 */
package segmentation;

import ZalteTra.Parameters;
import ZalteTra.colorcorrector.RGBDouble;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import weka.classifiers.AbstractClassifier;
import weka.core.Attribute;
import weka.core.Debug;
import weka.core.DenseInstance;
import weka.core.Instances;

public class WekaHandler  implements Segmenter{

	private AbstractClassifier classifier;

	ArrayList<Attribute> featureVec;

	private final int width;
	private final int height;
	private final int imgSize;
	private final int nSlices;
	private final int nAttr;

	private String imgTitle;

	/**
	 * Per-pixel rows written by getProbabilities, one per pixel, overwritten on each call.
	 */
	private double[][] distributions;
	private ImagePlus probsImg;
	
	private int countBg;
	private int countIsl;
	private int countExo;

	public WekaHandler(AbstractClassifier classifier, int width, int height) {
		this(classifier, width, height, 1);
	}

	public WekaHandler(AbstractClassifier classifier, int width, int height,
			int nSlices) {

		this.width = width;
		this.height = height;
		imgSize = width * height;
		this.nSlices = nSlices;
		distributions = new double[imgSize][];

		Attribute attr1 = new Attribute("H");
		Attribute attr2 = new Attribute("S");
		Attribute attr3 = new Attribute("B");

		List<String> classes = new ArrayList<String>(3);
		classes.add("ClassI");
		classes.add("ClassB");
		classes.add("ClassE");

		// Index k of a classifier distribution and the class value stored by the fill methods both
		// refer to the k-th entry of this list.
		Attribute pixelClass = new Attribute("theClass", classes);

		featureVec = new ArrayList<Attribute>();
		featureVec.add(attr1);
		featureVec.add(attr2);
		featureVec.add(attr3);
		featureVec.add(pixelClass);

		nAttr = 3;

		this.classifier = classifier;

	}

	/**
	 * Copies the listed entries of each pixel's row into one float slice per listed channel.
	 * Example: channels {0, 2} gives a two-slice stack of the first and third values, and a single
	 * channel gives a plain image. Every row must be non-null.
	 */
	private ImagePlus convertToImpPlus(double[][] distributions, int[] channels,
			String title) {

		int nChan = channels.length;

		float[][] slices = new float[channels.length][imgSize];

		for (int i = 0; i < imgSize; i++) {

			double[] pixDists = distributions[i];

			for (int ch = 0; ch < channels.length; ch++) {
				slices[ch][i] = (float) pixDists[channels[ch]];
			}

		}

		ColorModel cm = null;
		ImagePlus result;
		if (nChan > 1) {
			ImageStack stack = new ImageStack(width, height);
			for (int slice = 0; slice < nChan; slice++) {
				FloatProcessor ip = new FloatProcessor(width, height,
						slices[slice], cm);
				stack.addSlice(ip);
			}
			result = new ImagePlus(title, stack);
		} else {
			FloatProcessor ip = new FloatProcessor(width, height, slices[0], cm);
			result = new ImagePlus(title, ip);
		}
		return result;
	}

	/**
	 * Casts to ColorProcessor, so the image must be RGB. Color.RGBtoHSB gives values in 0 to 1 and
	 * reuses the hsb array. The class is left missing, and the short title is kept for naming
	 * outputs.
	 */
	private Instances fillHSB(ImagePlus img) {

		Instances testingSet = new Instances("Rel2", featureVec, imgSize);
		testingSet.setClassIndex(nAttr);

		ColorProcessor ip = (ColorProcessor) img.getProcessor();

		byte[] channelR = new byte[imgSize];
		byte[] channelG = new byte[imgSize];
		byte[] channelB = new byte[imgSize];

		imgTitle = img.getShortTitle();

		ip.getRGB(channelR, channelG, channelB);

		float[] hsb = new float[3];

		for (int i = 0; i < imgSize; i++) {

			hsb = Color.RGBtoHSB(channelR[i] & 0xff, channelG[i] & 0xff,
					channelB[i] & 0xff, hsb);

			DenseInstance instance = new DenseInstance(4);
			for (int attr = 0; attr < nAttr; attr++) {
				instance.setValue(attr, hsb[attr]);
			}
			testingSet.add(instance);

		}
		return testingSet;
	}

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
			if (hue < 0)
				hue += 1.0;
		}
		return new double[] { hue, saturation, brightness };
	}

	/**
	 * Appends to set, or creates one sized to the ground truth when it is null. GT slice k+1
	 * labels the double channels of entry k. The class index is set again even on a passed-in set.
	 */
	public Instances fillHSBandGTarray(List<RGBDouble> imgStack, ImagePlus gt,
			Instances set) {

		// initial capacity: number of pixels in the GT image
		if (set == null) {
			int size = gt.getWidth() * gt.getHeight() * gt.getNSlices();
			set = new Instances("Rel2", featureVec, size);
		}
		set.setClassIndex(nAttr);

		ImageStack stack = gt.getStack();
		int nSlices = stack.size();

		for (int slice = 0; slice < nSlices; slice++) {

			RGBDouble img = imgStack.get(slice);

			double[] r = img.getChannel(0);
			double[] g = img.getChannel(1);
			double[] b = img.getChannel(2);
			byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();
			for (int i = 0; i < imgSize; i++) {

				double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);

				DenseInstance instance = new DenseInstance(4);
				for (int attr = 0; attr < nAttr; attr++) {
					instance.setValue(attr, hsb[attr]);
				}
				// The byte is masked to 0–255 and looked up in Parameters.gtMap. The label's toInt
				// becomes the class value.
				int x = gtPix[i] & 0xff;
				Parameters.GT label = Parameters.gtMap.get(x);
				instance.setValue(nAttr, label.toInt());
				set.add(instance);

			}

		}
		return set;

	}
	
	/**
	 * Like fillHSBandGTarray, but it always builds a new set and reads each entry as a float
	 * stack, taking slices 1 to 3 as red, green and blue.
	 */
	public Instances fillHSBandGT(List<ImageStack> imgStack, ImagePlus gt) {

		// initial capacity: number of pixels in the GT image
		int size = gt.getWidth() * gt.getHeight() * gt.getNSlices();

		Instances set = new Instances("Rel2", featureVec, size);
		set.setClassIndex(nAttr);

		ImageStack stack = gt.getStack();
		int nSlices = stack.size();

		for (int slice = 0; slice < nSlices; slice++) {

			ImageStack img = imgStack.get(slice);

			float[] r = (float[]) img.getProcessor(1).getPixels();
			float[] g = (float[]) img.getProcessor(2).getPixels();
			float[] b = (float[]) img.getProcessor(3).getPixels();

			byte[] gtPix = (byte[]) stack.getProcessor(slice + 1).getPixels();
			for (int i = 0; i < imgSize; i++) {

				double[] hsb = RGBtoHSBdouble(r[i], g[i], b[i]);

				DenseInstance instance = new DenseInstance(4);
				for (int attr = 0; attr < nAttr; attr++) {
					instance.setValue(attr, hsb[attr]);
				}
				int x = gtPix[i] & 0xff;
				Parameters.GT label = Parameters.gtMap.get(x);
				instance.setValue(nAttr, label.toInt());
				set.add(instance);

			}

		}
		return set;

	}


	/**
	 * Stores each pixel's class distribution and keeps only index 0, the first class value, since
	 * new int[1] is the channel list {0}. If the classifier throws, the loop stops and later rows
	 * keep earlier contents.
	 */
	public ImagePlus getProbabilities(ImagePlus img) {
		Instances testingSet = fillHSB(img);

		try {
			// testingSet contains a set of pixels (img), classifier will
			// return, for each pixel, a set of probabilities:
			for (int i = 0; i < testingSet.size(); i++) {
				distributions[i] = classifier.distributionForInstance(testingSet
						.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertToImpPlus(distributions, new int[1], "prob".concat(imgTitle));
	}

	/**
	 * A pixel whose classification throws keeps the array default 0. Each value is the predicted
	 * class index.
	 */
	@Override
	public ImagePlus getSegmentation(ImagePlus img) {
		Instances testingSet = fillHSB(img);
		double[][] classification = new double[imgSize][1];
		for (int i = 0; i < imgSize; i++) {
			try {
				// testingSet contains a set of pixels (img), classifier will
				// return, for each pixel, a class for each channel (1 channel):
				classification[i][0] = classifier.classifyInstance(testingSet
						.instance(i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return convertToImpPlus(classification, new int[1], "seg_".concat(imgTitle));
	}
	
	/**
	 * Loads a serialized classifier with Debug.loadFromFile, opens a test image and computes its
	 * probability image without showing or saving it.
	 */
	public static void main(String[] args) {
		
		String classifierFolder = "data";
		String classifierName = "classifier-HSV-RF";
        String dataFolder = "data/img";
        String testImg = "test_image.jpg";
        
        String classifierFile = Paths.get(classifierFolder, classifierName).toString();
        AbstractClassifier classifier = (AbstractClassifier) Debug.loadFromFile(classifierFile);
    	
        String imgPath = Paths.get(dataFolder, testImg).toString();
		ImagePlus image = IJ.openImage(imgPath);
		WekaHandler classInst = new WekaHandler(classifier, image.getWidth(), image.getHeight(), 1);
		classInst.getProbabilities(image);
        
	}


}
