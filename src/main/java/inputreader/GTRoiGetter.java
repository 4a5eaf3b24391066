/*
 * Turns ground-truth label images into outlines on an overlay. For each slice of gt and for the
 * EXO and ISL labels, getRois thresholds the slice at that label's grey level. An ImageJ
 * ParticleAnalyzer then collects each matching region as a ROI in a private RoiManager. Those ROIs
 * are coloured, tied to their slice and added to the overlay given to the constructor.
 */
package inputreader;

import ZalteTra.Parameters;
import ZalteTra.Parameters.GT;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Overlay;
import ij.gui.Roi;
import ij.measure.ResultsTable;
import ij.plugin.filter.ParticleAnalyzer;
import ij.plugin.frame.RoiManager;
import ij.process.ImageProcessor;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

public class GTRoiGetter extends SwingWorker<Void, Void>
{
	private Overlay overlay;
	private ImagePlus gt;
	RoiManager manager;
	ResultsTable rt;
	ParticleAnalyzer analyzer;

	public GTRoiGetter(ImagePlus gt, Parameters params, Overlay overlay)
	{
		this.gt = gt;
		this.overlay = overlay;
		
		// ImageJ particle analysis
		manager = new RoiManager(false);
		rt = new ResultsTable();
		ParticleAnalyzer.setRoiManager(manager);
		int options = ParticleAnalyzer.ADD_TO_MANAGER | ParticleAnalyzer.SHOW_NONE;
		// A size range from 0 to Double.MAX_VALUE means no region is dropped because of its area.
		analyzer = new ParticleAnalyzer(options, 0, rt,
				0, Double.MAX_VALUE); // min and max size
	}
	
	private Roi[] getRois(ImagePlus img, ImageProcessor ip, GT label, int sliceNo)
	{
		// A reverse lookup in gtMap turns the label into the pixel value it is stored under; the
		// threshold then selects only pixels exactly equal to that value.
		int level = Parameters.gtMap.inverseBidiMap().get(label);
		ip.setThreshold(level, level, ImageProcessor.NO_LUT_UPDATE);
		Roi[] rois = null;
		
		if (analyzer.analyze(img, ip))
		{
			rois = manager.getRoisAsArray();
			
			for (int i = 0; i < rois.length; i++)
			{
				Roi roi = rois[i];
				roi.setStrokeColor(Parameters.gtColor.get(label));
				// sliceNo counts from 0, while ROI positions, like stack slices, count from 1.
				roi.setPosition(sliceNo+1);
				roi.enableSubPixelResolution();
			}
			
			// Emptying the manager keeps the next call from returning this slice's ROIs again.
			manager.reset(); //Lösche den Manager
			return rois;
		}
		return rois;
	}
	
	@Override
	protected Void doInBackground() throws Exception {
		// Hole alle slices aus GT
		ImageStack stack = gt.getStack();
		// Konstruiere ein pseudo loop-array für GT.EXO und GT.ISL
		GT[] gtLabels = new GT[] {GT.EXO, GT.ISL};
		
		for (int idx = 0; idx < stack.getSize() && !isCancelled(); idx++)
		{
			ImageProcessor ip = stack.getProcessor(idx+1);

			for (GT gtLabel : gtLabels)
			{
				Roi[] rois = getRois(gt, ip, gtLabel, idx);
				
				if (rois != null)
				{
					for (Roi roi : rois)
					{
						overlay.add(roi);
					}
				}
			}
		}
		return null;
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
