/*
 * Checks whether an RGB image's blue band is practically empty, and can fill it from green. The
 * blue channel is taken out once in the constructor. isMissing compares a high percentile of it
 * with minVal.
 */
package ZalteTra.colorcorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import rgbstats.Percentile;

public class BlueChannel {
	double minVal = 0.2;
	double p = 0.1; 
	private ImageProcessor ip;
	final private int w; 
	final private int h;
	
	public BlueChannel(ColorProcessor cp)
	{
		ip = cp.getChannel(3, null);
		w = cp.getWidth();
		h = cp.getHeight();
		
		
	}
	public BlueChannel(ColorProcessor cp, double minVal, double p)
	{
		this(cp);
		this.minVal = minVal;
		this.p = p;
	
	}
	public boolean isMissing()
	{
		Percentile pctile = new Percentile();
		// With p = 0.1 this is the 90th percentile. If even the brightest tenth of blue stays
		// under minVal 0.2, blue counts as missing.
		double maxB =  pctile.getNormalizedPercentile(1 - p, ip);
		if (maxB < minVal) return true;
		return false;
	}
	
	public ImageProcessor getBlueProcessor() {
		return ip;
	}
	
	@Deprecated
	ImagePlus invent(ImagePlus img) {
		ImagePlus result = img;
		
	    if (isMissing()) {
	    	IJ.log("Inventing blue channel values");
	    	result = img.duplicate();
	    	ColorProcessor cp = (ColorProcessor)result.getProcessor();
	    	// copy green channel into blue channel
	    	byte[] G = cp.getChannel(2);
	    	// The green bytes go into the duplicate only, so img keeps its pixels. w and h come
	    	// from the constructor's processor, so img must have that same size.
	    	cp.setChannel(3, new ByteProcessor(w, h,G));
		}
		return result;
	}
	
}
