/*
 * Collects images into an ImageJ stack whose slices are all wr by hr. When training is set, each
 * image is cropped to the processing area and resized with nearest-neighbour sampling. Otherwise
 * its processor is added unchanged, so it must already have that size. initStack starts a stack
 * from one image plus at most one more from the reader, and readStack appends whatever the reader
 * still yields.
 */
package inputreader;

import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;
import ij.process.ImageProcessor;

public class StackUtils {

	Roi processingArea;
	boolean training;
	int wr;
	int hr;

	public StackUtils(Roi area, boolean training, int wr, int hr) {
		this.processingArea = area;
		this.training = training;
		this.wr = wr;
		this.hr = hr;
	}

	protected ImageStack initStack(ImageReader imgReader, ImagePlus input) {
		ImageStack stack = new ImageStack(wr, hr);

		ImageProcessor ip = resizeGetProcessor(input);
		stack.addSlice(input.getTitle(), ip);

		ImagePlus img = imgReader.getImage();
		if (img != null) {
			ip = resizeGetProcessor(img);
			stack.addSlice(img.getTitle(), ip);
		}

		return stack;
	}

	protected ImageProcessor resizeGetProcessor(ImagePlus img) {
		ImageProcessor ip = null;
		if (img != null) {
			ip = (training ? resize(img) : img.getProcessor());
		}
		return ip;
	}

	protected ImageProcessor resize(ImagePlus img) {
		ImageProcessor ip = img.getProcessor();
		// NONE samples existing pixel values instead of blending neighbours, so colours and labels
		// are not mixed when shrinking.
		ip.setInterpolationMethod(ImageProcessor.NONE);
		if (processingArea != null) {
			ip.setRoi(processingArea);
		}
		return ip.resize(wr, hr);
	}

	protected ImagePlus readStack(ImageReader imgReader, ImagePlus img) {
		ImageStack stack = img.getStack();
		ImagePlus result = img; // just to get the title of the first image

		// Reads until the reader returns null, growing the stack img already holds and reassigning
		// it so img reports the new slice count.
		for (ImagePlus input = imgReader.getImage(); input != null;
				input = imgReader.getImage()) {
			ImageProcessor ip = resizeGetProcessor(input);
			stack.addSlice(input.getTitle(), ip);
			result.setStack(stack);
		}
		return result;
	}

}
