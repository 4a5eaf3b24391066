/*
 * Checks ColorCorrector.normalize, the LBR round trip and each Corrector method on small synthetic
 * RGB images and arrays. tinted() makes a tinted, slightly shaded background with a red disc.
 * pixel() reads one pixel from the three returned planes. Most tests then compare the channels of
 * a background pixel after correction, with a tolerance of 0.03. ColorCorrector's own rules are
 * not shown here, so each test states only the result it expects.
 */
package ZalteTra.colorcorrector;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.StrDefs;
import ZalteTra.colorcorrector.ColorCorrector.BGPixMethod;
import ZalteTra.colorcorrector.ColorCorrector.CorrectionMethod;
import ZalteTra.util.LBR;

import ij.ImagePlus;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;

import java.awt.Color;
import java.util.Arrays;

import org.junit.Test;

public class ColorCorrectorTest
{
	// background tint of the test images
	static final Color TINT = new Color(230, 215, 170);

	/** A tinted background, slightly darker to the right, with a darker red object. */
	static ImagePlus tinted()
	{
		ColorProcessor cp = new ColorProcessor(40, 30);
		for (int x = 0; x < 40; x++)
		{
			// Light falls from 1 at x 0 to 1 - 0.05 * 39 / 40 ≈ 0.951 at x 39, so the background
			// is not one flat colour.
			double light = 1 - 0.05 * x / 40;
			cp.setColor(new Color((int) (TINT.getRed() * light), (int) (TINT.getGreen() * light), (int) (TINT.getBlue() * light)));
			cp.drawLine(x, 0, x, 29);
		}
		cp.setColor(new Color(150, 60, 50));
		// The disc covers x and y from 5 to 16. Row 0 never meets it, so pixel index BG (x 20, y
		// 0) is pure background.
		cp.fillOval(5, 5, 12, 12);
		return new ImagePlus("tinted", cp);
	}

	// a background pixel of middle light
	static final int BG = 20;

	static double[] pixel(double[][] rgb, int i)
	{
		return new double[] { rgb[0][i], rgb[1][i], rgb[2][i] };
	}

	@Test
	public void normalizeMakesTheBackgroundWhite()
	{
		double[] bg = pixel(new ColorCorrector().normalize(tinted()), BG);
		assertArrayEquals(new double[] { 1, 1, 1 }, bg, 0.03);
	}

	@Test
	public void everyMethodMakesTheBackgroundGrey()
	{
		for (BGPixMethod bgMethod : BGPixMethod.values())
		{
			for (CorrectionMethod correction : CorrectionMethod.values())
			{
				// Every pairing of the two enums is tried. Grey means red and blue each lie within
				// 0.03 of green, whatever the light.
				double[] bg = pixel(new ColorCorrector(0.1, 100, bgMethod, correction, true).normalize(tinted()), BG);
				String which = bgMethod + " " + correction + " " + Arrays.toString(bg);
				assertEquals(which, bg[1], bg[0], 0.03);
				assertEquals(which, bg[1], bg[2], 0.03);
			}
		}
	}

	@Test
	public void backgroundIsTakenFromTheBrightestTenthOnly()
	{
		// darker tissue of another tint covers 70% of the image
		ImagePlus img = tinted();
		ColorProcessor cp = (ColorProcessor) img.getProcessor();
		// Columns 0 to 27 are 28 of 40, or 70%, and their light of 0.6 to 0.7 keeps them darker
		// than the tint. Pixel 35 of row 0 stays in the untouched tinted part.
		for (int x = 0; x < 28; x++)
		{
			double light = 0.6 + 0.1 * x / 28;
			cp.setColor(new Color((int) (150 * light), (int) (170 * light), (int) (230 * light)));
			cp.drawLine(x, 0, x, 29);
		}
		double[] bg = pixel(new ColorCorrector().normalize(img), 35);
		assertEquals(bg[1], bg[0], 0.03);
		assertEquals(bg[1], bg[2], 0.03);
	}

	@Test
	public void histogramMaximumFollowsTheCommonTintAndMeanTheAverage()
	{
		ImagePlus img = tinted();
		ColorProcessor cp = (ColorProcessor) img.getProcessor();
		// a quarter of the bright pixels has another tint
		for (int x = 0; x < 40; x++)
		{
			double light = 1 - 0.05 * x / 40;
			cp.setColor(new Color((int) (170 * light), (int) (215 * light), (int) (230 * light)));
			// Rows 22 to 29 get a bluish tint under the same falling light. Index 25 * 40 + BG is
			// x 20 of row 25, inside those rows.
			cp.drawLine(x, 22, x, 29);
		}
		// With MAX the common tint of row 0 still comes out grey, even with the other tint
		// present.
		double[] max = pixel(new ColorCorrector(0.1, 100, BGPixMethod.MAX, CorrectionMethod.NORM, true).normalize(img), BG);
		assertEquals(max[1], max[0], 0.03);
		assertEquals(max[1], max[2], 0.03);
		double[][] mean = new ColorCorrector(0.1, 100, BGPixMethod.MEAN, CorrectionMethod.NORM, true).normalize(img);
		// the mean background lies between the two tints: neither is grey
		assertTrue(pixel(mean, BG)[0] > pixel(mean, BG)[2] + 0.1);
		assertTrue(pixel(mean, 25 * 40 + BG)[0] < pixel(mean, 25 * 40 + BG)[2] - 0.1);
	}

	@Test(expected = IllegalArgumentException.class)
	public void greyImageIsRefused()
	{
		try
		{
			// A ByteProcessor is not RGB. The catch checks the message and then rethrows, so the
			// expected exception still ends the test.
			new ColorCorrector().normalize(new ImagePlus("grey", new ByteProcessor(4, 4)));
		} catch (IllegalArgumentException e)
		{
			assertEquals(StrDefs.NOT_RGB, e.getMessage());
			throw e;
		}
	}

	@Test
	public void lbrGivesTheRgbPlanesBackAndWhiteIsGrey()
	{
		// Traced for 0xff3300: r = 1, g = 0.2, sum 1.2, so L = 0.4, R = 1/1.2 and B = 0. RGBpixel
		// then gives r = 3 * 0.4 / 1.2 = 1 and g = 1.2 * (1 - 1/1.2) = 0.2. Black gets B = R = 1/3
		// but L = 0, so all three channels are 0.
		ColorProcessor cp = new ColorProcessor(3, 1, new int[] { 0xff3300, 0x3366cc, 0x000000 });
		double[][] rgb = new LBR(cp, false, false).getRGBarray();
		assertArrayEquals(new double[] { 1, 0.2, 0 }, pixel(rgb, 0), 1e-9);
		assertArrayEquals(new double[] { 0.2, 0.4, 0.8 }, pixel(rgb, 1), 1e-9);
		assertArrayEquals(new double[] { 0, 0, 0 }, pixel(rgb, 2), 1e-9);
		assertArrayEquals(new double[] { 1, 1, 1 }, new RGBpixel(new LBRpixel(1, 1 / 3.0, 1 / 3.0)).getPix(), 1e-9);
	}

	@Test
	public void missingBlueIsTakenFromGreenOnlyWhenAsked()
	{
		ColorProcessor noBlue = new ColorProcessor(2, 1, new int[] { 0xc08000, 0x406000 });
		// Blue is 0 in both pixels. With inventBlue it is read as green (0x80, 0x60); without it,
		// it stays 0.
		assertArrayEquals(new double[] { 0x80 / 255.0, 0x60 / 255.0 }, new LBR(noBlue, true, false).getRGBarray()[2], 1e-9);
		assertArrayEquals(new double[] { 0, 0 }, new LBR(noBlue, false, false).getRGBarray()[2], 1e-9);
		// blue that is there stays
		ColorProcessor blue = new ColorProcessor(2, 1, new int[] { 0xc080a0, 0x4060a0 });
		assertEquals(0xa0 / 255.0, new LBR(blue, true, false).getRGBarray()[2][0], 1e-9);
	}

	@Test
	public void correctionMethodsKeepTheirDefiningProperty()
	{
		double[][] rgb = { { 0.2, 0.9, 0.5 }, { 0.4, 0.8, 0.5 }, { 0.6, 0.7, 0.5 } };
		double[] g = { 1.5, 1, 0.5 };
		Corrector c = new Corrector();
		// Red of pixel 1 is 0.9 * 1.5 = 1.35, and corrClip cuts it to 1.
		assertEquals(1.35, c.corrNorm(rgb, g)[0][1], 1e-9);
		assertEquals(1, c.corrClip(rgb, g)[0][1], 1e-9);
		// For pixel 1 the sum before is 2.4 and after the gains 1.35 + 0.8 + 0.35 = 2.5. Red
		// becomes 1.35 * 2.4 / 2.5 = 1.296, which stays above 1 until corrHueOnlyClip.
		double[][] hue = c.corrHueOnly(rgb, g);
		for (int i = 0; i < 3; i++)
		{
			// the light stays, the colour is corrected
			assertEquals(rgb[0][i] + rgb[1][i] + rgb[2][i], hue[0][i] + hue[1][i] + hue[2][i], 1e-9);
		}
		assertTrue(hue[0][1] > 1);
		assertEquals(1, c.corrHueOnlyClip(rgb, g)[0][1], 1e-9);

		// The grey of (0.8, 0.6, 0.4) is 0.6. Red 0.8 maps to 0.8 * 0.6 / 0.8 = 0.6. Each
		// channel's middle value equals its own background value, so every channel becomes 0, 0.6,
		// 1.
		double[][] piece = c.corrPiecewise(new double[][] { { 0, 0.8, 1 }, { 0, 0.6, 1 }, { 0, 0.4, 1 } },
				new RGBpixel(0.8, 0.6, 0.4));
		for (double[] ch : piece)
		{
			// 0, the background and 1 go to 0, the background's grey and 1
			assertArrayEquals(new double[] { 0, 0.6, 1 }, ch, 1e-9);
		}
	}

	@Test
	public void ignoringOutliersClipsTheBrightestFraction()
	{
		double[][] rgb = new double[3][1000];
		for (double[] ch : rgb)
		{
			for (int i = 0; i < ch.length; i++)
			{
				ch[i] = i / 1000.0;
			}
		}
		// There are 3000 values from 0 to 0.999, so the 99th percentile is about 0.99. Roughly 10
		// values per channel reach 1, and 0.495 / 0.99 ≈ 0.5.
		double[][] out = new Corrector().corrIgnoreOutliers(rgb, new double[] { 1, 1, 1 }, 0.01);
		long clipped = Arrays.stream(out).flatMapToDouble(Arrays::stream).filter(x -> x == 1).count();
		assertEquals(30, clipped, 3);
		assertEquals(0.5, out[0][495], 0.01);
	}
}
