package ZalteTra;

import ij.ImagePlus;
import ij.measure.Measurements;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.process.ImageProcessor;

/**
 * Measures the islet particles of a segmentation image whose equivalent diameter reaches the
 * threshold.
 */
public class ParticleFilter
{
	/**
	 * Minimum equivalent diameter in microns; particles below it are left out of the table.
	 */
	private final float thrDiam;
	// pixel size in microns
	private final double dXpix;

	public ParticleFilter(float thrDiam, float dXpixNorm, float optMagnif)
	{
		this.thrDiam = thrDiam;
		// Microns per pixel on the sample, e.g. a normalised size of 2 at magnification 2 gives 1
		// micron a pixel.
		this.dXpix = dXpixNorm / optMagnif;
	}

	/**
	 * Area and fitted ellipse (Area, Major, Minor, Angle) of each islet particle; the columns are
	 * there even when no particle is.
	 */
	public ResultsTable filterParticles(ImagePlus img)
	{
		ResultsTable rt = new ResultsTable();
		// smallest area in pixels whose equivalent diameter is thrDiam microns
		double minArea = Math.PI * Math.pow(thrDiam / 2 / dXpix, 2);
		// Particles from minArea pixels up, with no upper bound, go into rt; e.g. 20 microns at 1
		// micron a pixel gives about 314 pixels.
		ParticleAnalyzer analyzer = new ParticleAnalyzer(ParticleAnalyzer.SHOW_NONE,
				Measurements.AREA | Measurements.ELLIPSE, rt, minArea, Double.POSITIVE_INFINITY);
		ImageProcessor ip = img.getProcessor();
		// 255 is the islet level of Parameters.gtMap
		ip.setThreshold(255, 255, ImageProcessor.NO_LUT_UPDATE);
		analyzer.analyze(img, ip);
		// An empty table lacks these columns, so each missing one is added.
		for (String column : new String[] { "Area", "Major", "Minor", "Angle" })
		{
			if (rt.getColumnIndex(column) == ResultsTable.COLUMN_NOT_FOUND)
			{
				rt.getFreeColumn(column);
			}
		}
		return rt;
	}
}
