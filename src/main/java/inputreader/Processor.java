/*
 * Drives classifier training. getImg loads the input folder into an image, reusing an open window
 * whose title and slice count already match, and starts an ImageNormalizer. getGT reads the
 * ground-truth labels and draws their ROIs on that image, and datasetFiller combines the
 * normalized stacks with gt into Weka Instances. wekaTrainer then builds a random forest in the
 * background and serializes it to the classifier path. datasetFiller needs getImg and getGT to run
 * first; cancel stops any worker already created.
 */
package inputreader;

import ZalteTra.Parameters;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.ImageReader;
import genex.lib.parameters.ParamDefinitions.Key;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Overlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.zip.GZIPOutputStream;

import javax.swing.JButton;
import javax.swing.SwingWorker;

import segmentation.InstanceFiller;

import weka.classifiers.AbstractClassifier;
import weka.classifiers.trees.RandomForest;
import weka.core.Instances;

public class Processor
{
	private Parameters params;
	private String oldPath;
	private String path;
	private String pattern;
	/**
	 * dir and oldDir are the last path components of the current and previous input paths and are
	 * compared with window titles.
	 */
	private String dir;
	private String oldDir;
	private ImagePlus imgOld;
	
	private class WekaTraining extends SwingWorker<Void, Void> 
	{		
		private String filename;
		private Instances set;
		private AbstractClassifier classifier;
		private JButton startBtn;
		
		public WekaTraining (Instances set, AbstractClassifier method, String filename, JButton startBtn)
		{
			this.set = set;
			this.filename = filename;
			this.classifier = method;
			this.startBtn = startBtn;
			
			startBtn.setText("Training");
		}
		
		private void saveClassifier(String filename) throws Exception
		{
			IJ.log("Saving model to file...");
			File sFile = new File(filename);
			OutputStream os = new FileOutputStream(sFile);
			
			// A name ending in .gz is written gzip-compressed; any other name is written
			// uncompressed.
			if(sFile.getName().endsWith(".gz"))
				os =  new GZIPOutputStream(os);
			
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(os);
			objectOutputStream.writeObject(classifier);
			objectOutputStream.flush();
			// Closing the object stream also closes the gzip and file streams beneath it, which
			// writes the gzip trailer.
			objectOutputStream.close();
		}
		
		@Override
		protected Void doInBackground() throws Exception
		{
			classifier.buildClassifier(set);
			saveClassifier(filename);
			
			return null;
		}
		
		@Override
		public void done()
		{
			try
			{
				get();
			} catch (InterruptedException | ExecutionException e)
			{
				e.printStackTrace();
				// otherwise the restored button would look like a saved classifier
				IJ.error("Classifier not saved: " + e.getCause());
			}
			// The button is reset to "Run" and enabled whether or not training succeeded.
			startBtn.setText("Run");
			startBtn.setEnabled(true);
		}
	}
	
	private ImagePlus img = null;
	private List<ImageStack> imgResult;
	private ImagePlus gt;
	private int nImages;
	private GTReader gtReader;
	private GTRoiGetter roiGetter;
	private ImageNormalizer normalizer;
	private ImageReader imgReader;
	
	public Processor(Parameters params)
	{
		this.params = params;
		DataAccess data = params.getData(Key.INPUT_DIR);
		oldPath = data.getOldPath();
		path = data.getPath();
		pattern = data.getPattern();
		dir = new File(path).getName();
		oldDir = new File(oldPath).getName();
		imgReader = ResizeUtils.getImgReader(path, pattern);
		nImages = imgReader.getNImages();
	}
	
	public void cancel()
	{
		if (normalizer != null)
		{
			normalizer.cancel(true);
		}
		if (roiGetter != null)
		{
			roiGetter.cancel(true);
		}
		if (gtReader != null)
		{
			gtReader.cancel(true);
		}
	}
	
	private boolean isEqual(Parameters params, ImagePlus imgOld, ImageReader imgReader, String oldDir, String dir)
	{
		boolean equals = false;
		int nImagesOld = imgOld.getNSlices();
		// Equal means the title matches the directory name and the window has as many slices as
		// the reader has images, e.g. "run1" with 10 slices for 10 files.
		if (dir.equals(oldDir) && nImagesOld == nImages)
		{
			equals = true;
		}
		
		return equals;
	}
	
	private boolean getNewImage()
	{
		boolean getNew = true;
		imgOld = WindowManager.getCurrentImage();
		
		// The current window is checked first; otherwise the window titled with the previous
		// directory name is tried. imgOld keeps the window found, for use by getImg.
		if (imgOld != null && imgOld.getTitle().equals(dir))	//if it already exsists as a main window
		{			
			// Setting oldDir to dir makes the title check in isEqual pass, so only the slice count
			// decides.
			oldDir = dir; 	//set paths equal
			getNew = !isEqual(params, imgOld, imgReader, oldDir, dir);
		} else
		{
			imgOld = WindowManager.getImage(oldDir);
			if (imgOld != null)
			{				
				getNew = !isEqual(params, imgOld, imgReader, oldDir, dir);
			}
		}
		return getNew;
	}
	
	public ImagePlus getImg()
	{		
		if (getNewImage())
		{
			// Reading the first image here lets an empty folder skip loading; img then keeps its
			// previous value.
			ImagePlus input = imgReader.getImage();
			if (input != null)
			{				
				if (imgOld != null)
				{
					img = imgOld;
				} else
				{
					img = new ImagePlus();
				}
				img.setTitle(dir);

				GetImages getImg = new GetImages(params.training, imgReader, img, input);
				getImg.execute();								
				getImg.done();
			}
		} else
		{
			img = imgOld;
		}
		// Normalizing only starts after loading has finished, because done() above waits
		// for it; a reused image is normalized too, so datasetFiller has its stacks.
		if (img != null)
		{
			normalizer = new ImageNormalizer(img);
			normalizer.execute();
		}
		return img;
	}
	
	/**
	 * normalizer is null if no input image was read, so this throws in that case.
	 */
	public List<ImageStack> getNormalized()
	{
		return normalizer.getResult();
	}
	
	public ImagePlus getGT(ImagePlus img)
	{
		// Ground truth is always read resized to the processing area.
		gtReader = new GTReader(params, true);
		gtReader.execute();
		gt = gtReader.getGT();
		// done blocks in get() until gtReader finishes, so GTRoiGetter works on the complete gt
		// stack.
		gtReader.done();			
		
		Overlay overlay = new Overlay();
		// A fresh overlay replaces the old one on img; GTRoiGetter fills it with the label ROIs.
		// With no input image img is null, and the caller still shows the confirm dialog.
		if (img != null)
			img.setOverlay(overlay);

		roiGetter = new GTRoiGetter(gt, params, overlay);
		roiGetter.execute();
		roiGetter.done();
		
		return gt;
	}
	
	public Instances datasetFiller()
	{
		// Needs getImg to have created normalizer; a result taken before normalizing finishes may
		// lack slices.
		List<ImageStack> normalized = normalizer.getResult();
		InstanceFiller filler = new InstanceFiller(normalized, gt);
		filler.execute();
		
		return filler.getInstances();
	}

	public void wekaTrainer(Instances set, JButton startBtn)
	{		
		AbstractClassifier classifier = new RandomForest();
		// The file name comes from the CLASSIFIER_NAME parameter, and the RandomForest keeps its
		// default settings.
		WekaTraining trainer = new WekaTraining(set, classifier, params.getPath(Key.CLASSIFIER_NAME), startBtn );
		
		trainer.execute();
	}
}
