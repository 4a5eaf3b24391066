package genex.lib.parameters;

import java.io.File;

/**
 * ParamStorage provides the interface for access to the stored parameters.
 *
 * Can be implemented as a Parameters.txt file, permanent storage via Java Preferences, intermediate temp storage
 * or can fetch from the Parameters extracted from GUI.
 *
 * */
public interface ParamStorage{
    /**
     * Returns the directory parameter found by key
     */
    public String getDir(ParamDefinitions.Key key);

    /**
     * Returns the stored directory for the key, or init when none is stored.
     */
    public String getDir(ParamDefinitions.Key key, String init);

    /**
     * Returns the filepath parameter found by key
     */
    public String getFile(ParamDefinitions.Key key);

    /**
     * Returns the filepath parameter found by key
     */
    public String getFile(ParamDefinitions.Key key, String initName);

    /**
     * Returns the filename pattern parameter found by key
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public String getPattern(ParamDefinitions.PatternKey key);

    /**
     * Returns the stored filename pattern for the key, or an empty string when none is stored.
     */
    public String getPattern(ParamDefinitions.Key key);

    /**
     * Stores the filename pattern for the key.
     */
    public void setPattern(ParamDefinitions.Key key, String pattern);

    /**
     * Used by java preference API
     * @param key key for the pattern
     * @param pattern  string pattern to be saved
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    void setPattern(ParamDefinitions.PatternKey key, String pattern);

    /**
     * Returns the default path for storing the output classification
     * @return the default path for storing the output classification
     */
    public String getCSVDir();

    /**
     * Sets the default path for storing the output classification
     * @param dir the directory which the output classification is saved
     */
    @SuppressWarnings("deprecation")
    @Deprecated
    public void setCSVDir(String dir);

    /**
     * Stores the directory by key
     * @param key key for the directory
     * @param dir  directory to be saved
     */
    public void setDir(ParamDefinitions.Key key, String dir);

    /**
     * Returns a sorted list of files under dir.
     * Returns the files ending with ".tif", ".tiff", ".bmp", ".png", ".jpg" whose file name matches pattern.
     * @param pattern regular expression string
     * @param dir directory to search
     * @return sorted list of files
     */
    public File[] getDirList(String pattern, String dir);
}
