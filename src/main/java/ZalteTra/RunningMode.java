package ZalteTra;

// This enum defines how ZalteTra plugin will work with input (images, stacks, etc.)
public enum RunningMode {
	
	/**
	 * ANALYSIS only shows input data and merges GT; TRAINING also allows correcting GT by hand.
	 */
	ANALYSIS,// input image/stack/folder for visual input data checking and corresponding GT merge
	TRAINING // as analysis + manual GT correction by alpha-blending
	

}
