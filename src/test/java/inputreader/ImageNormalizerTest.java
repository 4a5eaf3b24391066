/*
 * Checks that normalising a two-slice colour stack removes a left-to-right fall in light. Each
 * returned three-plane stack must read about 1 at both ends of the top row, and the normaliser
 * must write its result back into the source image.
 */
package inputreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ZalteTra.TestData;

import ij.ImagePlus;
import ij.ImageStack;

import java.util.List;

import org.junit.Test;

public class ImageNormalizerTest
{
	@Test
	public void unevenLightBecomesEvenAndIsWrittenBack() throws Exception
	{
		ImageStack stack = new ImageStack(TestData.W, TestData.H);
		stack.addSlice(TestData.tissue(30));
		stack.addSlice(TestData.tissue(50));
		ImagePlus img = new ImagePlus("uneven", stack);
		// Read before execute, so that the later comparison shows the source stack itself was
		// changed.
		int before = img.getStack().getProcessor(2).get(TestData.W - 1, 0);

		ImageNormalizer normalizer = new ImageNormalizer(img);
		normalizer.execute();
		List<ImageStack> result = normalizer.get();

		assertEquals(2, result.size());
		for (ImageStack planes : result)
		{
			assertEquals(3, planes.getSize());
			for (int ch = 1; ch <= 3; ch++)
			{
				// the light fell by a fifth from left to right before
				float left = planes.getProcessor(ch).getf(0, 0);
				float right = planes.getProcessor(ch).getf(TestData.W - 1, 0);
				assertEquals(left, right, 0.03);
				assertEquals(1, left, 0.05);
			}
		}
		int after = img.getStack().getProcessor(2).get(TestData.W - 1, 0);
		assertTrue(after != before);
		// The low byte of an RGB pixel is blue. The right edge was the darker end, and above 240
		// it now reads near white.
		assertTrue((after & 0xff) > 240);
	}
}
