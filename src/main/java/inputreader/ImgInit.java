package inputreader;

import ZalteTra.Parameters;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.ImageReader;
import genex.lib.parameters.ParamDefinitions.Key;

import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

/**
 * Returns the image for the input folder, reusing an open window when its title and slice count
 * still match.
 */
public class ImgInit extends SwingWorker<ImagePlus, Void>
{
	String oldPath;
	String path;
	String pattern;
	String title;
	String oldTitle;
	ImagePlus imgOld;
	int width;
	int height;
	int wr;
	int hr;
	ImageReader imgReader;
	ImagePlus img = null;
	boolean training = false;
	boolean process = true;
	Roi processingArea = null;
	
	public ImgInit(Parameters parameters)
	{
		DataAccess data = parameters.getData(Key.INPUT_DIR);
		oldPath = data.getOldPath();
		path = data.getPath();
		pattern = data.getPattern();
		title = new File(path).getName();
		oldTitle = new File(oldPath).getName();
		// When training is set, images are subsampled to the processing area and resized.
		training = parameters.training;
		imgReader = ResizeUtils.getImgReader(path, pattern);
	}
	
	@Override
	protected ImagePlus doInBackground() throws Exception
	{
		
		// Hole das zuletzt validierte Image. Entspricht es dem in der Map?
			// prüfe, ob das aktuelle Bild dem im run_dir entspricht
		imgOld = WindowManager.getCurrentImage();
		
		// Window titles are compared to folder names; the reader counts images only in this
		// branch.
		if (imgOld != null && imgOld.getTitle().equals(title))	//if it's really the same
		{
			int nImages = imgReader.getNImages();
			// Records the current title as the old one so a later lookup by oldTitle finds this
			// window.
			oldTitle = title; 	//Setze die Bildpfade gleich
			// The window is reused; with a differing slice count its stack is loaded anew below.
			img = imgOld;
			
			if (imgOld.getNSlices() == nImages)	//If we have the correct number of slizs
			{
				process = false;	// gebe dieses Image zurück
			}
		} else
		{
			imgOld = WindowManager.getImage(oldTitle);
			if (imgOld != null)
			{
				int nSlices = imgOld.getNSlices();
				int nImages = imgReader.getNImages();
				// The old window is reused even when the path changed; its title and stack are
				// replaced below.
				img = imgOld;
				
				if (title.equals(oldTitle)	//Wenn pfade gleich sind && Die korrekte Anzahl Slices vorliegt
						&& nSlices == nImages)
				{
					process = false; //Image schon vorhanden
				}
			}	
		}
			
		if (process)
		{
			ImagePlus input = imgReader.getImage();
			
			// A folder without images leaves img as it is.
			if (input != null)
			{
				// Hole einzelne slices und konstruiere ImageStack
				if (training)
				{
					processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling, Parameters.ySSampling);				
				}
				
				Rectangle bounds = ResizeUtils.getDims(input, training);
				wr = bounds.width;
				hr = bounds.height;
				
				StackUtils sutils = new StackUtils(processingArea, training, wr, hr);
				ImageStack stack = sutils.initStack(imgReader, input);
				
				// erstelle ImagePlus der slices
				if (img == null)	//Falls wir ganz neu starten müssen
				{
					img = new ImagePlus(title, stack);	
				} else // Falls wir nur verkleinern
				{
					img.setTitle(title);
					img.setStack(stack);
					
				}
			}
		}
		return img;
	}
	
	@Override
	protected void done()
	{
		try
		{
			get();
		} catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
		}
	}
}
