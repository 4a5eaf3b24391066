package ZalteTra;

import gui.DialogTraining;

import ij.plugin.PlugIn;

/**
 * Plugins > ZalteTra > Training: opens the training dialog.
 */
public class Training implements PlugIn
{
	@Override
	public void run(String arg)
	{
		// Parameters reads back the stored paths and patterns, which the dialog shows.
		Parameters params = new Parameters();
		// the GT is always read subsampled, so the images must be too
		params.training = true;
		new DialogTraining(params);
	}
}
