/*
 * Common contract for turning an input image into a segmentation image.
 */
package segmentation;

import ij.ImagePlus;

public interface Segmenter {
	ImagePlus getSegmentation(ImagePlus img);
}
