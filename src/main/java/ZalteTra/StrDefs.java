/*
 * Holds the texts the user sees: field labels, warning and confirmation wording, tooltips,
 * messages and button captions. Those wrapped in html tags carry line breaks for Swing labels and
 * dialogs. The fields are public and non-final, so any code can reassign them, and readers get the
 * current value.
 */
package ZalteTra;

public class StrDefs {
	
	// Tags
	public static String INPUT_FOLDER 		= "Input folder";
	public static String LABEL_FOLDER 		= "GT folder";
	public static String CLASSIFIER   		= "Classifier";
	
	// Warnings
	public static String RGB_LABEL_WARN 	= "<html>GT file should be a grey-scale file<br>with grey levels:<br>0 - background, 127 - exogenous tissue, 255 - islets</html>";
	public static String WARNING 			= "Warning";
	public static String CONFIRMATION 		= "Confirmation";
	/**
	 * Wording for the overwrite question when the chosen classifier file already exists.
	 */
	public static String WARN_OWRITE_CLASSIFIER = "Classifier already exists. Do you want to overwrite it?";
	public static String WARN_FOLDER_SEL = "You selected folder. Please, enter new filename or select a file";
	
	
	// Tooltips
	public static String CLASSIFIER_SEL_TOOLTIP = "<html>Select file to save trained classifier:<br>Select folder and enter new filename<br> or select a file to overwrite</html>";
	/**
	 * The grey levels named here match the keys of Parameters.gtMap: 0 background, 127 exogenous
	 * tissue, 255 islets.
	 */
	public static String LABEL_PATH_TOOLTIP = "<html>Select folder with GT files.<br>GT files are gray-scale images:<br>levels: 0 - background, 127 - exogenous tissue, 255 - islets</html>";
	
	//Messages
	public static String NOT_RGB 			= "Input image must be of RGB type";
	public static String PATTERN_TIP_TEXT 	= "(Optional) File selection pattern";
	public static String DATA_SEL_OK		= "Data selection OK, continue?";
	public static String SEL_IMG_FOLDER	 	= "Select the image folder!";
	public static String INCORRECT_LABEL_COUNT="GT files count differs from image files count!";
	public static String CONFIRM_DATA_SEL	= "<html>Before starting classifier training<br>confirm your data selection</html>";
	
	//Buttons
	public static String USE_DATA 			= "Use data";
	public static String CANCEL_SEL 			= "Select other data";
	
	
}
