package ZalteTra;

import ij.IJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.process.ByteProcessor;
import ij.process.ColorProcessor;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.SwingUtilities;

/**
 * Small islet images and ground truth made for the tests, and helpers to find windows.
 */
public class TestData
{
	public static final int W = 96;
	public static final int H = 80;

	/** A fresh folder under target/test-data. */
	public static File folder(String name)
	{
		// Relative to the working directory.
		File dir = new File("target/test-data", name);
		if (dir.exists())
		{
			// Only plain files are removed; a subfolder with content would stay.
			for (File f : dir.listFiles())
			{
				f.delete();
			}
		}
		dir.mkdirs();
		return dir.getAbsoluteFile();
	}

	/**
	 * A tinted background whose light falls from left to right, a red islet at x and a blue
	 * exogenous disc.
	 */
	public static ColorProcessor tissue(int x)
	{
		ColorProcessor cp = new ColorProcessor(W, H);
		for (int i = 0; i < W; i++)
		{
			// Light falls from 1 at the left edge to just above 0.8 at the right, e.g. 0.9 at
			// column 48.
			double light = 1 - 0.2 * i / W;
			cp.setColor(new Color((int) (240 * light), (int) (228 * light), (int) (200 * light)));
			cp.drawLine(i, 0, i, H - 1);
		}
		// The islet spans rows 14 to 38 and the disc rows 48 to 64, so they never overlap for any
		// x.
		paint(cp, x, new Color(170, 70, 60), new Color(110, 110, 190));
		return cp;
	}

	/** The labels of tissue(x): 255 islet, 127 exogenous, 0 background. */
	public static ByteProcessor gt(int x)
	{
		ByteProcessor bp = new ByteProcessor(W, H);
		// The shapes are the same as in tissue, so labels line up pixel for pixel with it.
		paint(bp, x, new Color(255, 255, 255), new Color(127, 127, 127));
		return bp;
	}

	private static void paint(ImageProcessor ip, int x, Color islet, Color exo)
	{
		ip.setColor(islet);
		ip.fillOval(x - 12, 14, 24, 24);
		ip.setColor(exo);
		ip.fillOval(60, 48, 16, 16);
	}

	public static void save(ImageProcessor ip, File file)
	{
		IJ.saveAsTiff(new ImagePlus(file.getName(), ip), file.getPath());
	}

	/** Closes every image and dialog left open. */
	public static void closeAll()
	{
		// getIDList is null when no image is open.
		for (int id : WindowManager.getIDList() == null ? new int[0] : WindowManager.getIDList())
		{
			ImagePlus imp = WindowManager.getImage(id);
			// With changes cleared, close does not ask to save.
			imp.changes = false;
			imp.close();
		}
		for (Window w : Window.getWindows())
		{
			// Dialogs and choosers are disposed too, so the next test starts with no window
			// showing.
			w.dispose();
		}
	}

	/** The first component of the type below c that matches, or null. */
	public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && match.test(type.cast(child)))
			{
				return type.cast(child);
			}
			// Depth first: a child's own match comes before anything inside it.
			if (child instanceof Container)
			{
				T found = find((Container) child, type, match);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** Waits up to 20 s for a visible window holding a matching component, and returns that. */
	public static <T extends Component> T waitFor(Class<T> type, Predicate<T> match) throws Exception
	{
		// 200 rounds of 100 ms make the 20 s.
		for (int i = 0; i < 200; i++)
		{
			for (Window w : Window.getWindows())
			{
				// Window.getWindows also lists hidden and disposed windows, so only the showing
				// ones are searched.
				T found = w.isShowing() ? find(w, type, match) : null;
				if (found != null)
				{
					return found;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no window with a " + type.getSimpleName());
	}

	/** Waits up to 60 s for done. */
	public static void waitUntil(BooleanSupplier done) throws InterruptedException
	{
		// Returns after 60 s even if done is still false; the caller's assertion then fails.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
	}

	public static void onEDT(Runnable r) throws Exception
	{
		// Blocks until r has run on the event thread, so it must be called from another thread.
		SwingUtilities.invokeAndWait(r);
	}
}
