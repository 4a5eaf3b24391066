package ZalteTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ij.ImagePlus;
import ij.process.ByteProcessor;

import org.junit.Test;

public class LIParamsEvalTest
{
	/** Islets (255) of the given pixel radii on a background, with exogenous tissue (127). */
	static ImagePlus segmentation(int... radii)
	{
		ByteProcessor bp = new ByteProcessor(300, 100);
		bp.setColor(127);
		// The exogenous disc at 127 is not counted, since the filter thresholds only 255.
		bp.fillOval(5, 5, 30, 30);
		bp.setColor(255);
		// Islets run left to right 10 pixels apart from x 50; radii 5, 20 and 30 end at x 180,
		// inside the 300 width.
		int x = 50;
		for (int r : radii)
		{
			bp.fillOval(x, 10, 2 * r, 2 * r);
			x += 2 * r + 10;
		}
		return new ImagePlus("seg", bp);
	}

	@Test
	public void countsIsletsAboveThresholdIntoHistogramAndIeq()
	{
		// 2 microns a pixel: diameters of 20, 80 and 120 microns
		LIParamsEval eval = new LIParamsEval(segmentation(5, 20, 30), 50, 4, 2);
		double[] d = eval.getEqDiameter();
		// Only the islets of 80 and 120 microns are counted.
		assertEquals(2, d.length);
		assertEquals(80, d[0], 2);
		assertEquals(120, d[1], 2);
		// 80 falls in the bin above 50 up to 100 and 120 in the next, by the edges of the
		// histogram test below.
		assertArrayEquals(new int[] { 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, eval.hDiam);
		eval.evaluateIEQ();
		// a circle's fitted ellipse is the circle: IEQ is (d / 150)^3 summed, with d in microns as
		// the area gives it
		double expected = (Math.pow(d[0], 3) + Math.pow(d[1], 3)) / Math.pow(150, 3);
		// The 6% tolerance leaves room for ellipses fitted to pixel discs.
		assertEquals(expected, eval.totIEQEll, expected * 0.06);
	}

	@Test
	public void imageWithoutIsletGivesEmptyArraysAndZero()
	{
		LIParamsEval eval = new LIParamsEval(segmentation(), 50, 4, 2);
		assertEquals(0, eval.getEqDiameter().length);
		assertEquals(0, eval.sumAreaPixel, 0);
		eval.evaluateIEQ();
		assertEquals(0, eval.totIEQEll, 0);
	}

	@Test
	public void particleFilterKeepsDiametersFromTheThresholdOn()
	{
		// 1 micron a pixel: radius 10 is a diameter of 20
		ImagePlus img = segmentation(9, 10);
		assertEquals(1, new ParticleFilter(19.9f, 2, 2).filterParticles(img).size());
		// At 17 microns minArea is about 227 pixels, below the radius 9 disc's area of about 254,
		// so both discs are kept.
		assertEquals(2, new ParticleFilter(17, 2, 2).filterParticles(img).size());
	}

	@Test
	public void histogramEdgesStayInTheLowerBinAndLargeValuesInTheLast()
	{
		// Edges go to the lower bin, 50 to the first and 100 to the second; 740 and 5000 go to the
		// last.
		int[] h = new RicordiHistogram().getHistogram(new double[] { 0.5, 50, 50.2, 100, 740, 5000 });
		assertArrayEquals(new int[] { 2, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2 }, h);
	}
}
