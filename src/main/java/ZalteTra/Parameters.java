package ZalteTra;

import ZalteTra.colorcorrector.ColorCorrector;
import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamDefinitions.Key;
import genex.lib.parameters.ParamStorage;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;

/**
 * Holds data paths, GT label mapping and color correction settings shared by the plugin.
 */
public class Parameters {

	/**
	 * GT classes with their integer codes, which are the class indices ClassI, ClassB and ClassE
	 * of the Weka datasets: islet, background and exogenous tissue.
	 */
	public enum GT {
		BG(1), ISL(0), EXO(2);
		private int value;

		private GT(int val) {
			value = val;
		}

		public int toInt() {
			return value;
		}
	}

	
	// If file exists, by default future rewriting of classifier should be checked
	public static boolean CLASSIFIER_OWRITE_CHECK = true;
	
	@Deprecated
	public FileFilter filter;
	
	// mapping of ParamKeys to Data descriptors
	public Map<Key, DataAccess> map = new HashMap<Key, DataAccess>();
	// storage for Images folder and filename pattern, GT folder and classifier filename pattern
	ParamStorage params = new JPreferencesStorage();
	
	/**
	 * Name of the camera parameters file.
	 */
	public static String imageParameters = "inicamera.txt";
	

	public boolean training = false;
	
	// GT label color chart
	public static Map<GT,Color> gtColor = new HashMap<GT,Color>();
	// GT grey level to label map
	public static BidiMap<Integer,GT> gtMap = new DualHashBidiMap<Integer,GT>();
	
	//Resolution correction parameters
	public static int xSSampling = 4;
	/**
	 * Subsampling factors; bgRadius below is derived from xSSampling, so 80/4 = 20.
	 */
	public static int ySSampling = 4;
	// whether blue band values are invented when missing
	public  static boolean inventBlue = true;
	//pre-smoothing of background areas (mesas, shadows etc.)
	public static boolean bgPresmoothing = true;
	// brightness of background 
	public static boolean lightBackground = true;
	// background smoothing radius
	public static double bgRadius = 80.0/xSSampling;
	// threshold defining background candidates
	public static double minVal = 0.2;
	// proportion of top brightest pixels to consider for background estimation 
	public static double topvals = 0.1; 
	// number of bins in the histogram
	public static int nBins = 100;
	// BG evaluation method
	public static ColorCorrector.BGPixMethod bgMethod = ColorCorrector.BGPixMethod.MAX; 
	
	
	// current paths per key
	@Deprecated
	private Map<Key, String> path = new HashMap<Key, String>();
	
	// data descriptors for input images, GT files and classifier
	private Map<Key, DataAccess> fileData = new HashMap<Key, DataAccess>();
	
	/**
	 * Reads stored directories, patterns and classifier name, then builds a data descriptor for
	 * each key.
	 */
	public Parameters()
	{
		// create GT label map and color chart
		
		// get defaults values from JPrefs
        String inputImagePath = params.getDir(Key.INPUT_DIR);   
        String inputImagePattern = params.getPattern(Key.INPUT_DIR);
        
        String labelFilePath =  params.getDir(Key.GT_DIR); 
        String labelFilePattern = params.getPattern(Key.GT_DIR);
        
        // The second argument is the fallback classifier name.
        String classifier = params.getFile(Key.CLASSIFIER_NAME,"classifier");
        
        //data containers for different datatypes
        fileData.put(Key.INPUT_DIR, new DataAccess(inputImagePath, inputImagePattern));
        fileData.put(Key.GT_DIR, new DataAccess(labelFilePath, labelFilePattern));
        fileData.put(Key.CLASSIFIER_NAME, new DataAccess(classifier));
       
        // GT files labels
		gtMap.put(0, GT.BG);
		gtMap.put(255, GT.ISL);
		gtMap.put(127, GT.EXO);
		
		//GT output color
		gtColor.put(GT.EXO, Color.BLUE);
		gtColor.put(GT.ISL, Color.GREEN);
		
		// stores current paths
		path.put(Key.INPUT_DIR, inputImagePath);
		path.put(Key.GT_DIR, labelFilePath);
		path.put(Key.CLASSIFIER_NAME, classifier);
	}
	
	public String getPath(Key key){
		return path.get(key);
	}
	
	/**
	 * Updates the path map, the descriptor and persistent storage so all three agree; the key must
	 * have a descriptor, or this throws.
	 */
	public void setPath(Key key, String value){
		//set Path
		this.path.put(key, value);
		//set Path in instance 
		fileData.get(key).setPath(value);
		//set PX storage value
		params.setDir(key, value);
	}
	
	public DataAccess getData(Key key){
		return fileData.get(key);
	}
	public String getPattern(Key key){
		return fileData.get(key).getPattern();
	}
	public void setFilter(Key key, FileNameExtensionFilter filter){
		fileData.get(key).setFilter(filter);
	}
	public FileFilter getFilter(Key key){
		return fileData.get(key).getFilter();
	}
	
	/**
	 * Changes the pattern both for this session and in persistent storage.
	 */
	public void setPattern(Key key, String value){
		// set value in instance
		fileData.get(key).setPattern(value);
		// set value in persistent storage
		params.setPattern(key, value);
	}	
								
}
