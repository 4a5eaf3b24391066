/*
 * Keeps plugin settings in the per-user Java Preferences tree, under the node named by
 * ParamDefinitions.PREFS_ROOT, keyed by the text of each ParamDefinitions key. The directory and
 * file getters return the stored string, or a fallback built from ImageJ's current or home
 * directory. Pattern entries use the key text plus PATTERN_SUFFIX. setDir and setCSVDir flush
 * after writing so the value reaches the backing store at once, while the setPattern methods only
 * put. getDirList does not touch stored values: it lists the image files in a given directory that
 * match a pattern, sorted by name.
 */
package genex.lib.parameters;

import ij.IJ;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Implementation of ParamStorage using Java Preferences API
 * */

public class JPreferencesStorage implements ParamStorage {
    /**
     * Every method reads and writes through this one node, so all keys of an instance share the
     * same preference namespace.
     */
    Preferences prefs = Preferences.userRoot().node(ParamDefinitions.PREFS_ROOT);

    public JPreferencesStorage() {
    }

    /**
     * Returns the stored directory for the key.
     * Falls back to the current directory, or the home directory, when nothing is stored.
     */
    @Override
    public String getDir(ParamDefinitions.Key key) {
        // ImageJ may return null for the current directory, and then home is used. The result is
        // only the default and is ignored once the key has a stored value.
        String dir = IJ.getDirectory("current");
        if (dir == null) {
            dir = IJ.getDirectory("home");
        }
        return prefs.get(key.toString(), dir);
    }

    @Override
    public String getDir(ParamDefinitions.Key key, String init) {
        return prefs.get(key.toString(), init);
    }

    @Override
    public String getCSVDir() {
        // The output directory wins. An empty or unset OUTPUT_DIR entry falls back to INPUT_DIR,
        // and the result is empty when neither is stored.
        String imgDir = prefs.get(ParamDefinitions.Key.OUTPUT.toString(), "");
        if (imgDir.isEmpty()) {
            imgDir = prefs.get(ParamDefinitions.Key.INPUT_DIR.toString(), "");
        }
        return imgDir;
    }

    @Override
    public void setDir(ParamDefinitions.Key key, String dir) {
        if (dir != null) {
            prefs.put(key.toString(), dir);
            try {
                // A flush failure is printed and not rethrown, so the caller returns normally even
                // if the value did not reach the backing store.
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        } else {
            throw new IllegalArgumentException("dir must be non-null");
        }
    }

    @Override
    public void setCSVDir(String dir) {
        if (dir != null) {
            prefs.put(ParamDefinitions.Key.OUTPUT.toString(), dir);
            try {
                prefs.flush();
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public File[] getDirList(String pattern, String dir) {
        // The pattern is wrapped as .*pattern.* and matched as a regular expression against the
        // file name, so it may occur anywhere in it; for example, pattern cell accepts
        // a_cell_1.TIF because the suffix check ignores case.
        FileFilter filter = FileFilterUtils.and(
                (new RegexFileFilter(".*" + pattern + ".*")),
                (new SuffixFileFilter(new String[]{".tif", ".tiff", ".bmp", ".png", ".jpg"}, IOCase.INSENSITIVE))
        );
        File dir_img = new File(dir);
        File[] files = dir_img.listFiles(filter);
        // listFiles returns null when dir is not a readable directory. A directory with no
        // matching files yields an empty array, which is sorted and returned.
        if (files == null) {
            IJ.error("No image files in directory " + dir);
            throw new RuntimeException("Macro canceled");
        }
        Arrays.sort(files, NameFileComparator.NAME_INSENSITIVE_COMPARATOR);
        return files;
    }

    @Override
    public String getFile(ParamDefinitions.Key key) {
        return prefs.get(key.toString(), "");
    }

    @Override
    public String getFile(ParamDefinitions.Key key, String initName) {
        String dir = IJ.getDirectory("current");
        if (dir == null) {
            dir = IJ.getDirectory("home");
        }
        // The default joins the fallback directory with initName, giving a full path that applies
        // only when nothing is stored for the key.
        dir = Paths.get(dir, initName).toString();
        return prefs.get(key.toString(), dir);
    }

    @Override
    @Deprecated
    public String getPattern(ParamDefinitions.PatternKey key) {
        return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
    }

    @Override
    public String getPattern(ParamDefinitions.Key key) {
        return prefs.get(key.toString() + ParamDefinitions.PATTERN_SUFFIX, "");
    }

    @Override
    public void setPattern(ParamDefinitions.Key key, String pattern) {
        // For example, Key.GT_DIR is stored under LABEL_DIR_PATTERN.
        prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
    }

    @Override
    public void setPattern(ParamDefinitions.PatternKey key, String pattern) {
        // Stored with the suffix, where the PatternKey getter reads it.
        prefs.put(key.toString() + ParamDefinitions.PATTERN_SUFFIX, pattern);
    }
}
