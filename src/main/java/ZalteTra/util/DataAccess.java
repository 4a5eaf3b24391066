package ZalteTra.util;

import java.io.File;

import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * One data location: a folder with its file name pattern, or the classifier file.
 */
public class DataAccess {

	private String path;
	// the path before the last setPath; the image window made from that folder carries its name
	private String oldPath;
	private String pattern;
	/**
	 * Null until setFilter is called.
	 */
	private FileNameExtensionFilter filter;

	public DataAccess(String path, String pattern) {
		this.path = path;
		// Before any setPath the old path is the path itself, so getOldTitle works from the start.
		this.oldPath = path;
		this.pattern = pattern;
	}

	/**
	 * The pattern is empty, not null, since it becomes part of a regular expression.
	 */
	public DataAccess(String path) {
		this(path, "");
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		// Only one step back is kept: a second setPath drops the first path.
		oldPath = this.path;
		this.path = path;
	}

	public String getOldPath() {
		return oldPath;
	}

	public String getOldTitle() {
		// The last name element, e.g. "first" for /data/first.
		return new File(oldPath).getName();
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public FileNameExtensionFilter getFilter() {
		return filter;
	}

	public void setFilter(FileNameExtensionFilter filter) {
		this.filter = filter;
	}
}
