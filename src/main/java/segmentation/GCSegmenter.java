/*
 * Segments an image in two steps: the WekaHandler turns it into a per-pixel probability image,
 * then a graph cut with fixed data, edge and Potts weights labels that image. The cut result is
 * scaled to 8-bit and retitled with a segGC_ prefix.
 */
package segmentation;

import graphcut.Graph_Cut;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import net.imglib2.type.numeric.real.FloatType;

import weka.classifiers.AbstractClassifier;

public class GCSegmenter implements Segmenter {
	
	private final float gcDataWeight = 0.5f;
	private final float gcEdgeWeight = 500.0f;
	private final float gcPottsWeight = 500.0f;
	
	private WekaHandler hsbClassifier;
	private Graph_Cut<FloatType> gc;
	
	/**
	 * width and height fix the pixel count the handler uses, so every image segmented later must
	 * have this size and be RGB.
	 */
	public GCSegmenter(AbstractClassifier classifier, int width, int height) {
		hsbClassifier = new WekaHandler(classifier, width, height);
		gc = new Graph_Cut<FloatType>();
	}

	@Override
	public ImagePlus getSegmentation(ImagePlus img) {
		// get probabilities
		ImagePlus probabs = hsbClassifier.getProbabilities(img);
		// graphcut on probabilities
		ImagePlus result = gc.processSingleChannelImage(probabs, null, gcDataWeight, gcEdgeWeight, gcPottsWeight);
		// get byte image
		ImageProcessor ip = result.getProcessor().convertToByteProcessor(true);
		result.setProcessor(ip);
		result.setTitle("segGC_".concat(result.getShortTitle()));
		return result;
	}

}
