/*
 * Checks that FileImgReader lists the matching images of a folder in case-blind name order and
 * then returns null. Further tests check that JPreferencesStorage reads back what it stores and
 * refuses a null folder, and that a path change through Parameters keeps the old path and its
 * title in DataAccess. Stored settings persist between Parameters and storage objects, which the
 * tests rely on.
 */
package genex.lib.imagereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ZalteTra.Parameters;
import ZalteTra.TestData;
import ZalteTra.util.DataAccess;

import genex.lib.parameters.JPreferencesStorage;
import genex.lib.parameters.ParamDefinitions.Key;
import genex.lib.parameters.ParamDefinitions.PatternKey;

import ij.process.ByteProcessor;

import java.io.File;
import java.io.IOException;

import org.junit.Test;

public class FileImgReaderTest
{
	static File folder() throws IOException
	{
		File dir = TestData.folder("reader");
		for (String name : new String[] { "b", "C", "a" })
		{
			TestData.save(new ByteProcessor(4, 3), new File(dir, name + ".tif"));
		}
		// The rename leaves one image with an upper-case suffix, which the reader is expected to
		// accept.
		new File(dir, "C.tif").renameTo(new File(dir, "C.TIF"));
		// neither an image suffix of the list nor an image
		new File(dir, "notes.txt").createNewFile();
		new File(dir, "d.tif.bak").createNewFile();
		return dir;
	}

	@Test
	public void readsMatchingImagesInNameOrderThenNull() throws IOException
	{
		File dir = folder();
		// An empty pattern matches every image name, so only the two non-images drop out.
		ImageReader reader = new FileImgReader(new DataAccess(dir.getPath(), ""), true);
		assertEquals(3, reader.getNImages());
		// case is ignored by the suffix filter and by the order
		for (String name : new String[] { "a.tif", "b.tif", "C.TIF" })
		{
			assertEquals(name, reader.getImage().getTitle());
		}
		assertNull(reader.getImage());

		reader = new FileImgReader(new DataAccess(dir.getPath(), "b"), true);
		assertEquals(1, reader.getNImages());
		assertEquals("b.tif", reader.getImage().getTitle());
	}

	@Test
	public void csvDirFallsBackToInputFolder()
	{
		JPreferencesStorage storage = new JPreferencesStorage();
		storage.setDir(Key.INPUT_DIR, "/data/in");
		// An empty CSV folder reads back as the input folder.
		storage.setCSVDir("");
		assertEquals("/data/in", storage.getCSVDir());
		storage.setCSVDir("/data/out");
		assertEquals("/data/out", storage.getCSVDir());
	}

	@SuppressWarnings("deprecation")
	@Test
	public void patternKeyReadsBackWhatItStores()
	{
		// new each run, as the stored settings stay from the run before
		String pattern = "gt" + System.nanoTime();
		JPreferencesStorage storage = new JPreferencesStorage();
		storage.setPattern(PatternKey.LABEL_PATTERN, pattern);
		assertEquals(pattern, storage.getPattern(PatternKey.LABEL_PATTERN));
	}

	@Test(expected = IllegalArgumentException.class)
	public void nullDirIsRefused()
	{
		new JPreferencesStorage().setDir(Key.GT_DIR, null);
	}

	@Test
	public void setPathKeepsTheOldPathAndTitle()
	{
		// The first Parameters stores the path. The second starts from that stored value, so its
		// DataAccess has the same path and old path.
		Parameters params = new Parameters();
		params.setPath(Key.INPUT_DIR, "/data/first");
		params = new Parameters();
		DataAccess data = params.getData(Key.INPUT_DIR);
		// before any change the old path is the first one
		assertEquals("/data/first", data.getOldPath());
		// The checks on data expect this call to change the very DataAccess that getData returned.
		params.setPath(Key.INPUT_DIR, "/data/second");
		assertEquals("/data/second", data.getPath());
		assertEquals("/data/first", data.getOldPath());
		assertEquals("first", data.getOldTitle());
	}
}
