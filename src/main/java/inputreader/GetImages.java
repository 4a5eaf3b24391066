/*
 * Reads the remaining images of a folder in a background worker and stacks them into img,
 * optionally resized to the subsampled processing area. The caller passes in the first image,
 * already read. doInBackground appends it and each further image from imgReader, updating img and
 * publishing the slice count. process shows the window once the second slice is in.
 */
package inputreader;

import ZalteTra.Parameters;

import genex.lib.imagereader.ImageReader;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import java.awt.Rectangle;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class GetImages extends SwingWorker<Void, Integer>
{
	private ImagePlus img;
	private ImagePlus input;
	private int wr;
	private int hr;
	private StackUtils sUtils;
	private boolean resize;
	private ImageReader imgReader;
	private Roi processingArea = null;
	
	public GetImages(boolean resize, ImageReader imgReader, ImagePlus img, ImagePlus input)
	{
		this.img = img;
		this.input = input;
		this.resize = resize;
		this.imgReader = imgReader;
		
		if (resize)
		{
			processingArea = ResizeUtils.getSubsamplingRoi(input, Parameters.xSSampling, Parameters.ySSampling);
		}
		
		Rectangle bounds = ResizeUtils.getDims(input, resize);
		wr = bounds.width;
		hr = bounds.height;
		sUtils = new StackUtils(processingArea, resize, wr, hr);
	}
	
	@Override
	protected Void doInBackground() throws Exception
	{
		// Stack dimensions come from the constructor: the first image's size, or the subsampled
		// size when resizing.
		ImageStack stack = new ImageStack(wr, hr);
		
		while(input != null && !isCancelled())
		{
			ImagePlus slice = new ImagePlus(input.getTitle(), input.getProcessor());
			if(resize)
			{
				slice.setProcessor(sUtils.resize(input));
			}
			stack.addSlice(slice.getTitle(), slice.getProcessor());
			img.setStack(stack);
			publish(stack.getSize());
			input = imgReader.getImage();
		}
		return null;
	}
	
	@Override
	protected void process(List<Integer> nSlices)
	{
		// Published counts can arrive merged into one list, so each count is checked for 2.
		for (int i : nSlices)
		{
			if(i == 2)
				img.show();
		}
	}
	
	@Override
	protected void done()
	{
		try
		{
			get();
		} catch (InterruptedException | ExecutionException | CancellationException e)
		{
			if (!(e instanceof CancellationException))
			{
				e.printStackTrace();
			}
		}
		// Covers the case where only one slice was read, because process() never sees a count of
		// 2. Checked after get(), since Processor calls done() while slices are still added.
		if (img != null && img.getNSlices() == 1)
			img.show();
	}
}
