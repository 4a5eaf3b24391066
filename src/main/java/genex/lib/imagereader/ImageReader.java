package genex.lib.imagereader;

import ij.ImagePlus;

/**
 * Gives the images of a source one after the other.
 */
public interface ImageReader {
    /**
     * Returns the next image, or null after the last one.
     */
    public ImagePlus getImage();

    /**
     * Returns the number of images of the source.
     */
    public int getNImages();
}
