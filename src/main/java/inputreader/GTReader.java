/*
 * Loads ground-truth label images into one stack in a background worker, optionally resized to the
 * subsampled processing area. The constructor opens readers for the GT and input folders and reads
 * the first GT image, whose size fixes the stack dimensions. doInBackground checks that both
 * folders hold the same number of images, then appends that first image and each following one to
 * gt. done shows a count mismatch as an ImageJ message.
 */
package inputreader;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.util.DataAccess;

import genex.lib.imagereader.ImageReader;
import genex.lib.parameters.ParamDefinitions.Key;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class GTReader extends SwingWorker<ImagePlus, Void>
{
	private int wr;
	private int hr;
	private ImageReader gtReader;
	private ImageReader imgReader;
	private ImagePlus gt = null;
	private ImageStack stack;
	private ImagePlus input;
	private StackUtils sUtils;
	private boolean resize = false;
	Roi processingArea = null;
	
	public GTReader(Parameters params, boolean resize)
	{
		DataAccess data = params.getData(Key.GT_DIR);
		String imgPath = params.getPath(Key.INPUT_DIR);
		String imgPattern = params.getPattern(Key.INPUT_DIR);
		
		String gtPath = data.getPath();
		String gtPattern = data.getPattern();
		gt = new ImagePlus();
		// The title is the last component of the GT path, e.g. a path ending in "labels" gives
		// "labels".
		gt.setTitle(new File(gtPath).getName());
		this.resize = resize;
		
		gtReader = ResizeUtils.getImgReader(gtPath, gtPattern);
		imgReader = ResizeUtils.getImgReader(imgPath, imgPattern);
		input = gtReader.getImage();
		
		// With no GT image, wr and hr stay 0 and sUtils stays null; the loop in doInBackground
		// then never runs.
		if (input != null)
		{
			if(resize)
			{
				processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling, Parameters.ySSampling);
			}
			
			Rectangle bounds = ResizeUtils.getDims(input, resize);
			wr = bounds.width;
			hr = bounds.height;
			sUtils = new StackUtils(processingArea, resize, wr, hr);
		}
		stack = new ImageStack(wr, hr);
	}
	
	public ImagePlus getGT()
	{
		return gt;
	}
	
	@Override
	protected ImagePlus doInBackground() throws Exception
	{
		int nImages = imgReader.getNImages();
		int nGTimages = gtReader.getNImages();
		
		// Counts are compared before anything is added, so on a mismatch gt gets no slices.
		if (nImages == nGTimages)
		{
			while (input != null && !isCancelled())
			{
				if (resize)
				{
					input.setProcessor(sUtils.resize(input));
				}
				stack.addSlice(input.getTitle(), input.getProcessor());
				// The stack is assigned after each slice, so gt holds whatever has been read so
				// far.
				gt.setStack(stack);
				input = gtReader.getImage();
			}
		} else
		{
			throw new IllegalArgumentException(StrDefs.INCORRECT_LABEL_COUNT);
		}
		return gt;
	}
	
	@Override
	protected void done()
	{
		try
		{
			get();
		} catch (InterruptedException | ExecutionException | IllegalArgumentException | CancellationException e)
		{
			// exceptions from doInBackground arrive wrapped in an ExecutionException
			Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
			if (cause instanceof IllegalArgumentException)
			{
				IJ.showMessage(cause.getMessage());
			}
			e.printStackTrace();
		}
	}
}
