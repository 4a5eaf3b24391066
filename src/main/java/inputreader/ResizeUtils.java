package inputreader;

import ZalteTra.Parameters;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.FileImgReader;
import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.gui.Roi;

import java.awt.Rectangle;

public class ResizeUtils {

	/** 
	 * Returns the image reader ready to read files from the given directory and with the given pattern.
	 * @see genex.lib.imagereader.FileImgReader
	 */
	protected static ImageReader getImgReader(final String path, final String pattern) {
		return new FileImgReader(new DataAccess(path, pattern), true);
	}
	
	
	/**
	 * Returns the Roi's dimensions (image size if roi is null)
	 * considering the SubSampling in Parameters.xSSampling and Parameters.ySSampling 
	 * @param img
	 * @param training
	 * @return the dimensions, or null if img is null
	 */
	protected static Rectangle getDims(ImagePlus img, boolean training) {
		Rectangle bounds = null;
		if (img != null) {
			int wr = img.getWidth();
			int hr = img.getHeight();
	
			Roi roi = img.getRoi();
			if (roi != null) {
				// The roi origin is dropped; only its width and height survive in the returned
				// Rectangle.
				bounds = roi.getBounds();
				wr = bounds.width;
				hr = bounds.height;
			}

			// Integer division truncates, so a 103 pixel wide roi with xSSampling 4 gives 25.
			if (training) {
				wr /= Parameters.xSSampling;
				hr /= Parameters.ySSampling;
			}
			bounds = new Rectangle(wr, hr);
		}
		return bounds;
	}

	/**
	 * Returns a rectangular Roi created considering the SubSampling in X and Y
	 * directions.
	 * 
	 * @param img
	 * @param sx
	 * @param sy
	 * @return the centered Roi whose size is a multiple of the subsampling
	 */
	protected static Roi getSubsamplingRoi(ImagePlus img, int sx, int sy) {
		
		Roi currentRoi = img.getRoi();
		int xOff = 0;
		int yOff = 0;
		int width = img.getWidth();
		int height = img.getHeight();
		if (currentRoi != null) {
			Rectangle bounds = currentRoi.getBounds();
			xOff = bounds.x;
			yOff = bounds.y;
			width = bounds.width;
			height = bounds.height;
		}

		// Center the crop: the leftover pixels (size mod subsampling) are split evenly, e.g. width
		// 103 with sx 4 leaves 3, so the offset moves by 1.
		xOff += (width%sx)/2;
		yOff += (height%sy)/2;

		// Round size down to a multiple of the subsampling so each output pixel covers exactly sx
		// by sy input pixels, e.g. 103 with sx 4 becomes 100.
		width = (width/sx)*sx;
		height = (height/sy)*sy;

		return new Roi(xOff, yOff, width, height);
	}
	
	
}
