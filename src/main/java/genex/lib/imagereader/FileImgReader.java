package genex.lib.imagereader;

import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;

import ij.IJ;
import ij.ImagePlus;

import java.io.File;

/**
 * Reads the image files of a folder whose names match the pattern, in name order.
 */
public class FileImgReader implements ImageReader {
    private final File[] files;
    private int next = 0;

    /**
     * Every caller passes true and getDirList always sorts, so the flag changes nothing.
     */
    public FileImgReader(DataAccess data, boolean sorted) {
        // The list is read once, so files added later are not seen.
        files = new JPreferencesStorage().getDirList(data.getPattern(), data.getPath());
    }

    @Override
    public ImagePlus getImage() {
        // After the last file every call returns null.
        if (next >= files.length) {
            return null;
        }
        File file = files[next++];
        // A file that openImage cannot read gives null, which is returned as it is; the index
        // still moves on, so the next call reads the next file.
        ImagePlus img = IJ.openImage(file.getPath());
        // slices are named after their file
        if (img != null) {
            img.setTitle(file.getName());
        }
        return img;
    }

    @Override
    public int getNImages() {
        return files.length;
    }
}
