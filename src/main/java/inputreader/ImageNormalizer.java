/*
 * Normalizes every slice of an image in a background worker. Each slice is converted to an LBR
 * representation, corrected for background by a paraboloid corrector, and colour-normalized into
 * an ImageStack that is kept in output. The slice is then turned back into a single processor and
 * written into img in place, so the window shows normalized data.
 */
package inputreader;

import ZalteTra.Parameters;
import ZalteTra.bgcorrector.BGCorrector;
import ZalteTra.bgcorrector.ParaboloidCorrector;
import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.LBR;
import ZalteTra.util.RGB2Img;

import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class ImageNormalizer extends SwingWorker<List<ImageStack>, Void>
{
	private final ImagePlus img;
	private final BGCorrector bgCorrector;
	private final ColorCorrector colCorrector;
	/**
	 * Index i holds the result for slice i+1; getResult hands out this same list, which keeps
	 * growing while the worker runs.
	 */
	private List<ImageStack> output = new ArrayList<>();
	private final int nSlices;
	
	public ImageNormalizer(ImagePlus img)
	{
		if (img == null)
		{
			throw new IllegalArgumentException("parameter img equal to null");
		}
		
		this.img = img;
		this.bgCorrector = new ParaboloidCorrector(Parameters.bgRadius, Parameters.lightBackground, Parameters.bgPresmoothing);
		this.colCorrector = new ColorCorrector();
		nSlices = img.getNSlices();
	}
	
	public List<ImageStack> getResult()
	{
		return output;
	}	
	
	@Override
	protected List<ImageStack> doInBackground() throws Exception
	{			
		// Stays false and is passed to every LBR.
		boolean normalize = false;
		ImageStack input = img.getStack();
		for (int idx = 0; idx < nSlices && !isCancelled(); idx++)
		{
			// Konvertieren in LBR, BG-Correction and Color-Correction
			LBR lbr = new LBR(input.getProcessor(idx+1), Parameters.inventBlue, normalize);
			// Normalisieren
			lbr = bgCorrector.correct(lbr);
			ImageStack result = colCorrector.normalize(lbr);
			// adde jede slice
			output.add(result);
			ImageProcessor ip = RGB2Img.getSlice(result);
			input.setProcessor(ip, idx+1);
			// Reassigning the stack lets img show the replaced slice.
			img.setStack(input);  
		}
		return output;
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
	}
}
