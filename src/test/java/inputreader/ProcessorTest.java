/*
 * Trains a classifier once through Processor the way the dialog does, on three synthetic tissue
 * images with ground truth. The tests then check the shown stack, the training set, the saved
 * model, and the model's use by WekaHandler, GCSegmenter and LIParamsEval. The static fields hold
 * what the class setup produces and are shared by every test. Event-thread steps go through
 * TestData.onEDT, and background results are awaited by polling.
 */
package inputreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ZalteTra.LIParamsEval;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.TestData;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.colorcorrector.RGBDouble;

import genex.lib.parameters.ParamDefinitions.Key;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.swing.JButton;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import segmentation.GCSegmenter;
import segmentation.WekaHandler;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;
import weka.core.SerializationHelper;

/**
 * The training run as the dialog drives it, then segmentation with the classifier it saved.
 */
public class ProcessorTest
{
	/**
	 * Folder that receives the saved classifier and, in the last test, the image that main reads.
	 */
	static File data;
	static Parameters params;
	static Processor processor;
	static ImagePlus img;
	static ImagePlus gt;
	static Instances set;
	static String textWhileTraining;
	/**
	 * Its text is the training state: wekaTrainer has set it to "Training" by the time it returns,
	 * and the setup waits for "Run" to come back.
	 */
	static JButton startBtn = new JButton("Run");
	static AbstractClassifier classifier;

	/**
	 * Builds training parameters over the given folders; several tests call it with folders of
	 * their own.
	 */
	static Parameters params(File imgDir, File gtDir, File classifier)
	{
		Parameters params = new Parameters();
		params.setPath(Key.INPUT_DIR, imgDir.getPath());
		params.setPattern(Key.INPUT_DIR, "");
		params.setPath(Key.GT_DIR, gtDir.getPath());
		params.setPattern(Key.GT_DIR, "");
		params.setPath(Key.CLASSIFIER_NAME, classifier.getPath());
		params.training = true;
		return params;
	}

	@BeforeClass
	public static void train() throws Exception
	{
		TestData.closeAll();
		File imgDir = TestData.folder("img");
		File gtDir = TestData.folder("gt");
		data = TestData.folder("run/data");
		// Three image and GT pairs, built with 24, 32 and 40 for i = 0, 1, 2 and saved under
		// matching names.
		for (int i = 0; i < 3; i++)
		{
			TestData.save(TestData.tissue(24 + 8 * i), new File(imgDir, "img" + i + ".tif"));
			TestData.save(TestData.gt(24 + 8 * i), new File(gtDir, "gt" + i + ".tif"));
		}
		params = params(imgDir, gtDir, new File(data, "classifier-HSV-RF"));

		processor = new Processor(params);
		// the dialog runs these on the event thread
		TestData.onEDT(() -> {
			img = processor.getImg();
			gt = processor.getGT(img);
		});
		// The three normalised stacks arrive in the background, and datasetFiller needs all of
		// them, so the setup polls until they exist.
		TestData.waitUntil(() -> processor.getNormalized().size() == 3);
		set = processor.datasetFiller();
		TestData.onEDT(() -> {
			processor.wekaTrainer(set, startBtn);
			textWhileTraining = startBtn.getText();
		});
		// The button's text returning to "Run" marks the end of training, after which the
		// classifier file can be read.
		TestData.waitUntil(() -> startBtn.getText().equals("Run"));
		classifier = (AbstractClassifier) SerializationHelper.read(new File(data, "classifier-HSV-RF").getPath());
	}

	@AfterClass
	public static void close()
	{
		TestData.closeAll();
	}

	@Test
	public void trainingRunShowsNormalisedStackWithGtRoisAndSavesClassifier()
	{
		assertEquals("img", img.getTitle());
		assertTrue(img.isVisible());
		assertEquals(3, img.getStackSize());
		// The shown slices are the inputs shrunk by the Parameters sampling factors, each axis by
		// its own factor.
		assertEquals(TestData.W / Parameters.xSSampling, img.getWidth());
		assertEquals(TestData.H / Parameters.ySSampling, img.getHeight());
		// the background is white after normalisation, left and right alike
		for (int x : new int[] { 0, img.getWidth() - 1 })
		{
			int[] bg = img.getStack().getProcessor(1).getPixel(x, 0, null);
			assertTrue(bg[0] > 230 && bg[1] > 230 && bg[2] > 230);
		}
		// one islet (green) and one exogenous (blue) ROI per slice
		for (int slice = 1; slice <= 3; slice++)
		{
			List<Color> colors = new ArrayList<>();
			for (Roi roi : img.getOverlay().toArray())
			{
				if (roi.getPosition() == slice)
				{
					colors.add(roi.getStrokeColor());
				}
			}
			assertEquals(2, colors.size());
			assertTrue(colors.contains(Color.GREEN) && colors.contains(Color.BLUE));
		}
		assertEquals(3, gt.getStackSize());
		// One instance per pixel of each slice: 3 * width * height.
		assertEquals(3 * img.getWidth() * img.getHeight(), set.size());
		// Captured as soon as wekaTrainer returned on the event thread, so training was still
		// running then, off that thread.
		assertEquals("Training", textWhileTraining);
		assertTrue(startBtn.isEnabled());
		assertTrue(classifier instanceof RandomForest);
	}

	@Test
	public void gzNameSavesCompressed() throws Exception
	{
		// Changes the shared params that processor reads; the classifier loaded in setup is
		// already in memory, so later tests keep it.
		File gz = new File(data, "model.gz");
		params.setPath(Key.CLASSIFIER_NAME, gz.getPath());
		JButton btn = new JButton("Run");
		TestData.onEDT(() -> processor.wekaTrainer(set, btn));
		TestData.waitUntil(() -> btn.getText().equals("Run"));
		byte[] bytes = Files.readAllBytes(gz.toPath());
		// 0x1f 0x8b is the gzip magic number, so a .gz name makes the saved file compressed.
		assertEquals(0x1f, bytes[0] & 0xff);
		assertEquals(0x8b, bytes[1] & 0xff);
		assertTrue(SerializationHelper.read(new GZIPInputStream(new FileInputStream(gz))) instanceof AbstractClassifier);
	}

	@Test
	public void gtCountDifferentFromImageCountIsReported() throws Exception
	{
		File gtDir = TestData.folder("gt-short");
		TestData.save(TestData.gt(24), new File(gtDir, "gt0.tif"));
		Parameters other = params(new File(params.getPath(Key.INPUT_DIR)), gtDir, new File(data, "unused"));
		PrintStream out = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		// without an ImageJ window, IJ.showMessage prints
		System.setOut(new PrintStream(shown));
		try
		{
			// One GT file against three input images; the image passed in only has to exist.
			new Processor(other).getGT(new ImagePlus("other", new ColorProcessor(24, 20)));
		} finally
		{
			System.setOut(out);
		}
		assertTrue(shown.toString().contains(StrDefs.INCORRECT_LABEL_COUNT));
	}

	@Test
	public void savedClassifierSegmentsTheNormalisedImage()
	{
		ImagePlus slice = new ImagePlus("slice", img.getStack().getProcessor(1));
		int w = slice.getWidth();
		int h = slice.getHeight();
		WekaHandler handler = new WekaHandler(classifier, w, h);
		ImagePlus seg = handler.getSegmentation(slice);
		// class indices are the GT codes: islet centre and background corner
		assertEquals(Parameters.GT.ISL.toInt(), seg.getProcessor().getf(6, 6), 0);
		assertEquals(Parameters.GT.BG.toInt(), seg.getProcessor().getf(0, 0), 0);
		// class 0 is the islet
		ImagePlus probs = handler.getProbabilities(slice);
		// The first plane holds the islet probability: low at the background corner, high at the
		// islet centre.
		assertTrue(probs.getProcessor().getf(0, 0) < 0.5);
		assertTrue(probs.getProcessor().getf(6, 6) > 0.5);
	}

	@Test
	public void graphCutMarksTheIsletsAndLIParamsEvalFindsThem()
	{
		// the first slice eight times larger: its islet is 48 pixels across, as the full-size gt(24)
		// is at twice its size
		int w = img.getWidth() * 8;
		int h = img.getHeight() * 8;
		ImagePlus slice = new ImagePlus("slice", img.getStack().getProcessor(1).resize(w, h));
		ImageProcessor gc = new GCSegmenter(classifier, w, h).getSegmentation(slice).getProcessor();
		ImageProcessor truth = TestData.gt(24).resize(w, h);
		int right = 0;
		// Counts pixels where the cut and the resized truth agree on being 255 or not; at least 95
		// percent must agree.
		for (int i = 0; i < w * h; i++)
		{
			right += (gc.get(i) == 255) == (truth.get(i) == 255) ? 1 : 0;
		}
		assertTrue(right > 0.95 * w * h);
		// islet, background and exogenous tissue
		assertEquals(255, gc.get(48, 52));
		assertEquals(0, gc.get(0, 0));
		// Exogenous tissue must stay 0, so the cut keeps the islet and not all tissue.
		assertEquals(0, gc.get(136, 112));
		// 1 micron a pixel
		double[] d = new LIParamsEval(new ImagePlus("seg", gc), 20, 2, 2).getEqDiameter();
		// Exactly one region is found, and its equivalent diameter is 48 within 4.
		assertEquals(1, d.length);
		assertEquals(48, d[0], 4);
	}

	@Test
	public void secondRunOnTheOpenImageGivesTheLabelledSet() throws Exception
	{
		// a folder and window of its own, so that normalising again leaves the other tests' image
		// as it is
		File imgDir = TestData.folder("again");
		for (int i = 0; i < 3; i++)
		{
			TestData.save(TestData.tissue(24 + 8 * i), new File(imgDir, "img" + i + ".tif"));
		}
		Parameters again = params(imgDir, new File(params.getPath(Key.GT_DIR)), new File(data, "unused"));
		// set twice, so that the folder set before is this one and its window is not reused
		again.setPath(Key.INPUT_DIR, imgDir.getPath());
		ImagePlus[] shown = new ImagePlus[2];
		// Two Processors in turn on the same Parameters; the second must pick up the window the
		// first opened.
		for (int run = 0; run < 2; run++)
		{
			Processor processor = new Processor(again);
			int i = run;
			TestData.onEDT(() -> processor.getGT(shown[i] = processor.getImg()));
			// the window opens once the event thread is free, as it has before a user's next Run
			TestData.waitUntil(() -> WindowManager.getImage(imgDir.getName()) != null);
			TestData.waitUntil(() -> processor.getNormalized().size() == 3);
			// Same image sizes and GT as in setup, so the labelled set has the setup's size.
			assertEquals(set.size(), processor.datasetFiller().size());
		}
		// Both runs got the same ImagePlus, so the open window was reused rather than loaded
		// again.
		assertSame(shown[0], shown[1]);
	}

	@Test
	public void runWithoutInputImageReadsTheGtWithoutThrowing() throws Exception
	{
		Parameters none = params(new File(params.getPath(Key.INPUT_DIR)), new File(params.getPath(Key.GT_DIR)), new File(data, "unused"));
		// With this pattern getImg finds no image and returns null, and getGT must then accept a
		// null image.
		none.setPattern(Key.INPUT_DIR, "zzz");
		Processor processor = new Processor(none);
		TestData.onEDT(() -> {
			assertNull(processor.getImg());
			processor.getGT(null);
		});
	}

	@Test
	public void imgInitLoadsAnOpenWindowOfOtherSizeAnewAndGivesNullForNoImages() throws Exception
	{
		File imgDir = TestData.folder("init");
		for (int i = 0; i < 2; i++)
		{
			TestData.save(TestData.tissue(24), new File(imgDir, "img" + i + ".tif"));
		}
		Parameters init = params(imgDir, new File(params.getPath(Key.GT_DIR)), new File(data, "unused"));
		ImagePlus open = new ImagePlus("init", new ColorProcessor(4, 4));
		// Makes the 4x4 image current, so ImgInit finds an open window whose size differs from the
		// folder's images.
		WindowManager.setTempCurrentImage(open);
		assertSame(open, new ImgInit(init).doInBackground());
		// The same ImagePlus now holds the folder's two images.
		assertEquals(2, open.getStackSize());
		// Cleared so that later tests do not see this image as current.
		WindowManager.setTempCurrentImage(null);

		// set twice, so that no window of the folder set before is reused
		File empty = TestData.folder("empty");
		init.setPath(Key.INPUT_DIR, empty.getPath());
		init.setPath(Key.INPUT_DIR, empty.getPath());
		assertNull(new ImgInit(init).doInBackground());
	}

	@Test
	public void trainingSetsFromNormalisedSlicesFitTheClassifier() throws Exception
	{
		WekaHandler handler = new WekaHandler(classifier, img.getWidth(), img.getHeight());
		List<ImageStack> normalized = processor.getNormalized();
		List<RGBDouble> rgb = new ArrayList<>();
		for (int i = 1; i <= 3; i++)
		{
			// The second route fills from ColorCorrector results of the shown slices instead of
			// from the normalised stacks.
			rgb.add(new RGBDouble(new ColorCorrector().normalize(new ImagePlus("", img.getStack().getProcessor(i)))));
		}
		// Both sets must have the setup's size, and the classifier must get more than 90 percent
		// of their instances right.
		for (Instances train : new Instances[] { handler.fillHSBandGT(normalized, gt), handler.fillHSBandGTarray(rgb, gt, null) })
		{
			assertEquals(set.size(), train.size());
			int right = 0;
			for (int i = 0; i < train.size(); i++)
			{
				right += classifier.classifyInstance(train.get(i)) == train.get(i).classValue() ? 1 : 0;
			}
			assertTrue(right > 0.9 * train.size());
		}
	}

	@Test
	public void mainLoadsTheSavedClassifierFromItsFolder() throws Exception
	{
		// Working directory for the separate JVM that runs WekaHandler's main, with the saved
		// classifier and a JPEG under data.
		File dir = data.getParentFile();
		new File(data, "img").mkdirs();
		IJ.saveAs(new ImagePlus("test", TestData.tissue(30)), "jpeg", new File(data, "img/test_image.jpg").getPath());
		// Same java binary and class path as the test, with stderr merged into stdout.
		Process main = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("java.class.path"), WekaHandler.class.getName())
				.directory(dir).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and the
		// output serves as the failure message.
		String output = new String(main.getInputStream().readAllBytes());
		assertEquals(output, 0, main.waitFor());
		assertTrue(output, !output.contains("Exception"));
	}
}
