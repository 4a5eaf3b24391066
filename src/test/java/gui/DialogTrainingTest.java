/*
 * Drives the training dialog through Swing the way a user would. Before each test, two tissue
 * images and their labels are saved to fresh folders, their paths and patterns are stored through
 * Parameters, Training.run opens the dialog on the event thread, and the five text fields are
 * collected. The tests then check the stored values shown, file choosers, stored settings, warning
 * panes and when Run is enabled. closeAll runs before and after, so no window leaks between tests.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;
import ZalteTra.TestData;
import ZalteTra.Training;

import genex.lib.parameters.ParamDefinitions.Key;

import ij.WindowManager;

import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The training dialog as the plug-in's start opens it.
 */
public class DialogTrainingTest
{
	File imgDir;
	File gtDir;
	File classifier;
	// input path, input pattern, GT path, GT pattern, classifier path
	List<JTextField> fields = new ArrayList<>();
	JButton run;

	@Before
	public void open() throws Exception
	{
		TestData.closeAll();
		imgDir = TestData.folder("dialog-img");
		gtDir = TestData.folder("dialog-gt");
		// Only the folder is made. The classifier file itself does not exist yet.
		classifier = new File(TestData.folder("dialog-classifier"), "model");
		for (int i = 0; i < 2; i++)
		{
			TestData.save(TestData.tissue(30), new File(imgDir, "img" + i + ".tif"));
			TestData.save(TestData.gt(30), new File(gtDir, "gt" + i + ".tif"));
		}
		// The settings are stored before the dialog opens, since the dialog shows the stored
		// values.
		Parameters stored = new Parameters();
		stored.setPath(Key.INPUT_DIR, imgDir.getPath());
		stored.setPattern(Key.INPUT_DIR, "img");
		stored.setPath(Key.GT_DIR, gtDir.getPath());
		stored.setPattern(Key.GT_DIR, "gt");
		stored.setPath(Key.CLASSIFIER_NAME, classifier.getPath());

		TestData.onEDT(() -> new Training().run(""));
		run = TestData.waitFor(JButton.class, b -> b.getText().equals("Run"));
		Window dialog = SwingUtilities.getWindowAncestor(run);
		for (int i = 0; i < 5; i++)
		{
			// Each call returns the first field, in depth-first component order, not yet
			// collected. The order in the fields comment rests on that layout.
			fields.add(TestData.find(dialog, JTextField.class, f -> !fields.contains(f)));
		}
	}

	@After
	public void close()
	{
		TestData.closeAll();
	}

	void click(JTextField field)
	{
		// A single click at (2, 2) is posted with invokeLater, so the test thread can go on to
		// find the chooser while the event thread handles the click.
		SwingUtilities.invokeLater(() -> field.dispatchEvent(
				new MouseEvent(field, MouseEvent.MOUSE_CLICKED, 0, 0, 2, 2, 1, false)));
	}

	JFileChooser chooser() throws Exception
	{
		return TestData.waitFor(JFileChooser.class, c -> true);
	}

	void choose(File file) throws Exception
	{
		JFileChooser chooser = chooser();
		// Selecting and approving on the event thread acts like pressing the chooser's approve
		// button.
		TestData.onEDT(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Answers the shown option pane and returns its message. */
	Object answer(int value) throws Exception
	{
		JOptionPane pane = TestData.waitFor(JOptionPane.class, p -> true);
		// Setting the value answers the pane. Its message is returned so callers can compare it
		// with a StrDefs text.
		TestData.onEDT(() -> pane.setValue(value));
		return pane.getMessage();
	}

	@Test
	public void showsThreePanesWithStoredPathsAndPatterns() throws Exception
	{
		String[] expected = { imgDir.getPath(), "img", gtDir.getPath(), "gt", classifier.getPath() };
		for (int i = 0; i < 5; i++)
		{
			assertEquals(expected[i], fields.get(i).getText());
		}
		Window dialog = SwingUtilities.getWindowAncestor(run);
		for (String title : new String[] { StrDefs.INPUT_FOLDER, StrDefs.LABEL_FOLDER, StrDefs.CLASSIFIER })
		{
			assertTrue(TestData.find(dialog, JLabel.class, l -> l.getText().equals(title)) != null);
		}
		for (String button : new String[] { "Save", "Load", "About" })
		{
			assertTrue(TestData.find(dialog, JButton.class, b -> b.getText().equals(button)) != null);
		}
	}

	@Test
	public void pickedFileStoresItsFolderAndPatternIsStoredOnFocusLoss() throws Exception
	{
		File other = TestData.folder("dialog-other");
		TestData.save(TestData.tissue(30), new File(other, "x.tif"));
		click(fields.get(0));
		choose(new File(other, "x.tif"));
		// The field shows the folder of the picked file, not the file itself.
		TestData.waitFor(JTextField.class, f -> f == fields.get(0) && f.getText().equals(other.getPath()));
		// the pane stores the path just after it shows it
		TestData.waitUntil(() -> other.getPath().equals(new Parameters().getPath(Key.INPUT_DIR)));
		// waitUntil does not fail on timeout, so this assertion is what fails the test.
		assertEquals(other.getPath(), new Parameters().getPath(Key.INPUT_DIR));

		JTextField pattern = fields.get(3);
		// focusLost is called directly on the listeners. The stored pattern is read right after,
		// so storing must happen inside focusLost.
		TestData.onEDT(() -> {
			pattern.setText("gt1");
			for (FocusListener l : pattern.getFocusListeners())
			{
				l.focusLost(new FocusEvent(pattern, FocusEvent.FOCUS_LOST));
			}
		});
		assertEquals("gt1", new Parameters().getPattern(Key.GT_DIR));
	}

	@Test
	public void classifierPaneAcceptsNewFileAsksForExistingAndWarnsForFolder() throws Exception
	{
		JTextField field = fields.get(4);
		File existing = new File(classifier.getParentFile(), "existing");
		existing.createNewFile();

		click(field);
		choose(existing);
		// Answering NO to the overwrite warning refuses the existing file. Picking a folder next
		// gives a different warning, and only the fresh name is taken.
		assertEquals(StrDefs.WARN_OWRITE_CLASSIFIER, answer(JOptionPane.NO_OPTION));
		// refused: the chooser opens again
		choose(classifier.getParentFile());
		assertEquals(StrDefs.WARN_FOLDER_SEL, answer(JOptionPane.OK_OPTION));
		File fresh = new File(classifier.getParentFile(), "fresh");
		choose(fresh);
		TestData.waitFor(JTextField.class, f -> f == field && f.getText().equals(fresh.getPath()));
		TestData.waitUntil(() -> fresh.getPath().equals(new Parameters().getPath(Key.CLASSIFIER_NAME)));
		assertEquals(fresh.getPath(), new Parameters().getPath(Key.CLASSIFIER_NAME));
	}

	@Test
	public void rgbGtIsRefusedWithWarning() throws Exception
	{
		// The label folder now points at RGB images with an empty pattern. The dialog from setup
		// is closed so the new one reads these values.
		new Parameters().setPath(Key.GT_DIR, imgDir.getPath());
		new Parameters().setPattern(Key.GT_DIR, "");
		TestData.closeAll();
		TestData.onEDT(() -> new Training().run(""));
		JButton run = TestData.waitFor(JButton.class, b -> b.getText().equals("Run"));
		SwingUtilities.invokeLater(run::doClick);
		assertEquals(StrDefs.RGB_LABEL_WARN, answer(JOptionPane.OK_OPTION));
		assertTrue(run.isEnabled());
		assertEquals(0, WindowManager.getImageCount());
	}

	@Test
	public void runWithoutInputImageAsksNoConfirmation() throws Exception
	{
		// "zzz" matches no input file. onEDT waits for the click handler to finish, so the checks
		// below see its result.
		new Parameters().setPattern(Key.INPUT_DIR, "zzz");
		TestData.closeAll();
		TestData.onEDT(() -> new Training().run(""));
		JButton run = TestData.waitFor(JButton.class, b -> b.getText().equals("Run"));
		TestData.onEDT(run::doClick);
		assertTrue(run.isEnabled());
		for (Window w : Window.getWindows())
		{
			assertNull(w.isShowing() ? TestData.find(w, JButton.class, b -> b.getText().equals(StrDefs.USE_DATA)) : null);
		}
	}

	@Test
	public void selectOtherDataGivesRunBack() throws Exception
	{
		// invokeLater keeps the test thread free while Run is busy. The stack window is found by
		// the input folder's name, and the cancel button gives Run back.
		SwingUtilities.invokeLater(run::doClick);
		JButton other = TestData.waitFor(JButton.class, b -> b.getText().equals(StrDefs.CANCEL_SEL));
		assertTrue(!run.isEnabled());
		// the stack window opens once the run hands the event thread back
		TestData.waitUntil(() -> WindowManager.getImage(imgDir.getName()) != null
				&& WindowManager.getImage(imgDir.getName()).isVisible());
		assertTrue(WindowManager.getImage(imgDir.getName()).isVisible());
		TestData.onEDT(other::doClick);
		assertTrue(run.isEnabled());
	}
}
