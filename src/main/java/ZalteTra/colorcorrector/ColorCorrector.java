/*
 * Estimates the background colour of an RGB image or of an LBR channel set, then scales the
 * channels to neutralize it. Pixels become an LBR list with a light value and B and R components.
 * The topvals brightest pixels are kept using a light percentile. The background pixel is then
 * their B/R histogram peak, their B/R mean, or their raw RGB mean. The reciprocals of its channels
 * are the gains, which the chosen CorrectionMethod applies through Corrector.
 */
package ZalteTra.colorcorrector;

import ZalteTra.StrDefs;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;
import ij.process.FloatProcessor;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class ColorCorrector {

	public enum BGPixMethod {
		MAX, MEAN, MEAN_RGB
	}

	
	double minVal = 0.2;
	/**
	 * Fraction of pixels, ranked by light, taken as background candidates; 0.1 keeps the brightest
	 * tenth.
	 */
	double topvals = 0.1;
	/**
	 * Bins per axis of the B/R histogram used by MAX, giving nBins*nBins cells.
	 */
	int nBins = 100;
	
	BGPixMethod bgMethod = BGPixMethod.MAX;
	CorrectionMethod correction = CorrectionMethod.IGNORE_OUTLIERS;
	boolean inventBlue = true;

	public enum CorrectionMethod {
		NORM, IGNORE_OUTLIERS, HUE_ONLY, HUE_ONLY_CLIP, CLIP, PIECEWISE
	}

	public ColorCorrector() {
	}

	public ColorCorrector(double topvals, int nBins, BGPixMethod method, CorrectionMethod correction, boolean inventBlue) {
		
		this.topvals = topvals;
		this.nBins = nBins;
		this.bgMethod = method;
		this.correction = correction;
		this.inventBlue = inventBlue;
		
	}

	/**
	 * Light value from which on lie the topvals brightest pixels, e.g. the 90th percentile for 0.1;
	 * the commons-math Percentile expects a value from 0 to 100. Pixels at the value count too, so
	 * a background of equal light that is more than topvals of the image is not left out.
	 */
	private double getThold(List<LBRpixel> lbr, double topvals){

		double[] lvec = lbr.stream().mapToDouble(x->x.getL()).sorted().toArray();
		return new Percentile().evaluate(lvec, (1 - topvals)*100);
	}
	
	/**
	 * Keeps every pixel whose light is at or above thold, ties included. The count is used only to
	 * presize the list.
	 */
	private List<LBRpixel> getBrightest(List<LBRpixel> lbr, double thold){
		
		double[] lvec = lbr.stream().mapToDouble(x->x.getL()).toArray();
		int nBrightest = (int)IntStream.range(0, lvec.length).filter(i->lvec[i]>=thold).count();
		List<LBRpixel> br = new ArrayList<>(nBrightest);
		lbr.stream().filter(x->x.getL()>=thold).forEach(p->br.add(p));
		return br;
	}

	/**
	 * Flattened 2D histogram with the row from B and the column from R. Each value goes to
	 * floor(value*nBins), so 1.0 would land at nBins and is clamped into the last bin.
	 */
	private int[] hist2(List<LBRpixel> pix, int nBins) {

		int[] h = new int[nBins * nBins];
		float nbf = nBins;
		pix.stream().forEach(x -> {
			int iu = Math.min((int)Math.floor(x.getB()*nbf), nBins - 1);
			int iv = Math.min((int)Math.floor(x.getR()*nbf), nBins - 1);
			h[iu * nBins + iv]++;
		});

		return h;
	}

	private double[] hist2max(int[] h, int nBins) {
		
		// Index of the fullest cell; on ties the reduce keeps the earlier index. The returned
		// values are cell centres: with nBins 100, iMax 2537 gives u = 25.5/100 = 0.255 for B and
		// v = 37.5/100 = 0.375 for R.
		int iMax = IntStream.range(0,h.length).reduce( (i,j) -> (h[i]<h[j]) ? j : i).getAsInt();
		double u = (iMax/nBins+0.5)/nBins;
		double v = (iMax%nBins+0.5)/nBins;
		return new double[] { u, v };
	}

	private double[] getMean(List<LBRpixel> pixels) {

		double sumB = pixels.stream().mapToDouble(e -> e.getB()).sum();
		double sumR = pixels.stream().mapToDouble(e -> e.getR()).sum();
		// An empty list makes both means NaN, from 0/0.
		double n = pixels.size();

		return new double[] { sumB / n, sumR / n };

	}

	private double[] getMeanRGB(ColorProcessor cp, List<LBRpixel> lbr, double thold) {

		// i steps through the LBR list and the processor pixels together, so the list must hold
		// one entry per pixel, in the processor's index order.
		int i = 0;
		RGBmean mean = new RGBmean();
		for (Iterator<LBRpixel> it = lbr.iterator(); it.hasNext();) {
			if (it.next().getL() >= thold) {
				mean.add(cp.get(i));
			}
			i++;
		} 
		
		return mean.getMean();
	}

	/**
	 * Picks pixels the same way as above but reads channel-major arrays rgb[channel][pixel]. A cnt
	 * of zero gives NaN means.
	 */
	private double[] getMeanRGB(double[][] rgb, List<LBRpixel> lbr, double thold) {
		int i = 0;
		int cnt = 0;
		int nChan = 3;
		double[] sum = {0,0,0};
		for (Iterator<LBRpixel> it = lbr.iterator(); it.hasNext();) {
			if (it.next().getL() >= thold) {
				for(int ch=0;ch<nChan; ch++)
				{
				  sum[ch] += rgb[ch][i];
				}
				cnt++;
			}
			i++;
		}

		final double nElem = cnt;
		return DoubleStream.of(sum).map(e->e/nElem).toArray();
	}

	private RGBpixel getBRGB(List<LBRpixel> lbr)
	
	{
		
		double thold = getThold(lbr, topvals);
		List<LBRpixel> br = getBrightest(lbr, thold);

		RGBpixel brgb;

		// MEAN_RGB is not handled here and would throw. Both callers send it to getMeanRGB
		// instead.
		switch (bgMethod) {
		case MAX:
			int[] h = hist2(br, nBins);
			double[] bgbr = hist2max(h, nBins);
			// Light is set to 1; only the B/R pair comes from the histogram peak.
			brgb = new RGBpixel(new LBRpixel(1, bgbr[0], bgbr[1])); // histogram with maxmimum
															// bin if you like
			break;

		case MEAN:
			double[] bbr = getMean(br);
			brgb = new RGBpixel(new LBRpixel(1, bbr[0], bbr[1]));
			break;
		default:
			throw new IllegalArgumentException("Invalid method value");
		}
		return brgb;
	}
	
	private RGBpixel getBRGB(ImagePlus img) {

		List<LBRpixel> lbr = new LBRlist(img,inventBlue).getLBRList();
		
		RGBpixel brgb;
		
		switch (bgMethod)
		{
		case MAX:
		case MEAN:
			brgb = getBRGB(lbr);
			break;
		case MEAN_RGB:
			
			double thold = getThold(lbr, topvals);
			double[] pix = getMeanRGB((ColorProcessor) img.getProcessor(), lbr, thold);
		    brgb = new RGBpixel(pix[0],pix[1],pix[2]);
			break;
		default:
			throw new IllegalArgumentException("Invalid method value");
		}
		return brgb;
	}

	private RGBpixel getBRGB(LBR stack) {

		List<LBRpixel> lbr = new LBRlist(stack,inventBlue).getLBRList();
		
		RGBpixel brgb;
		
		switch (bgMethod)
		{
		case MAX:
		case MEAN:
			brgb = getBRGB(lbr);
			break;
		case MEAN_RGB:
			
			double[][] rgb = stack.getRGBarray();
			
			double thold = getThold(lbr, topvals);
			double[] pix = getMeanRGB(rgb, lbr, thold);
			brgb = new RGBpixel(pix[0],pix[1],pix[2]);
			break;
		default:
			throw new IllegalArgumentException("Invalid method value");
		}
		return brgb;
		
	}
	
	public double[][] normalize(ImagePlus img) throws IllegalArgumentException{

		double[][] result = null;
		
		if (img.getType() == ImagePlus.COLOR_RGB) {
			
			RGBpixel brgb = getBRGB(img);
			// Gains are the reciprocals of the background channels, so the background maps to 1 in
			// each. A background of (0.8, 0.9, 0.5) gives gains (1.25, 1.11, 2.0), and a zero
			// channel gives Infinity.
			double[] g = DoubleStream.of(brgb.getPix()).map(e->1/e).toArray();
			
			switch (correction)
			{
			case NORM:
				result = new Corrector().corrNorm(img, g);
				break;
			case IGNORE_OUTLIERS:
				// NB. 1% outliers ignored 
				result = new Corrector().corrIgnoreOutliers(img, g, 0.01);
				break;
			case HUE_ONLY:
				result = new Corrector().corrHueOnly(img, g);
				break;
			case HUE_ONLY_CLIP:
				result = new Corrector().corrHueOnlyClip(img, g);
				break;
			case CLIP:
				result = new Corrector().corrClip(img, g);
				break;
			case PIECEWISE:
				// PIECEWISE takes the background pixel itself, not the gains.
				result = new Corrector().corrPiecewise(img, brgb);
				break;
			default: 
				throw new IllegalArgumentException("Undefined correction method");
			}
		
			return result; 

		}
		else
			throw new IllegalArgumentException(StrDefs.NOT_RGB);
	
	}
	
	// performs 32-bit FloatProcessor -> ImageStack conversion
	// to support original IJ plugin legacy
	private ImageStack convertToFloat(double[][] pixArray, int w, int h){
		
		// One float slice per channel, in the array's channel order. Each array must hold w*h
		// values.
		ImageStack stack = new ImageStack(w,h);
		
		// for each color channel
		for(int idx=0; idx < pixArray.length; idx++)
		{
			ImageProcessor ip = new FloatProcessor(w, h, pixArray[idx]);
			stack.addSlice(ip);
		}
		
		return stack;
	}

	public ImageStack normalize(LBR stack)  {

		
		double[][] result = null;
		// Follows the same steps as the ImagePlus version but reads channel arrays from the LBR
		// set and returns a float stack. No RGB type check is made here.
		RGBpixel brgb = getBRGB(stack);
		double[][] img = stack.getRGBarray();
		double[] g = DoubleStream.of(brgb.getPix()).map(e -> 1 / e).toArray();

		
		switch (correction) 
		{
		case NORM:
			result = new Corrector().corrNorm(img, g);
			break;
		case IGNORE_OUTLIERS:
			// NB. 1% outliers ignored
			result = new Corrector().corrIgnoreOutliers(img, g, 0.01);
			break;
		case HUE_ONLY:
			result = new Corrector().corrHueOnly(img, g);
			break;
		case HUE_ONLY_CLIP:
			result = new Corrector().corrHueOnlyClip(img, g);
			break;
		case CLIP:
			result = new Corrector().corrClip(img, g);
			break;

		case PIECEWISE:
			result = new Corrector().corrPiecewise(img, brgb);
			break;
		}

		return convertToFloat(result,stack.getWidth(),stack.getHeight());

	}

}
