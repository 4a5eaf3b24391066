/*
 * Builds a Swing panel with a titled path field and, for folder selection, a pattern field, both
 * tied to one Key in a Parameters object. The constructor fills the fields from params and
 * registers listeners, and pathMap lets those shared listeners find the Key from the event's
 * source field. Clicking the path field runs click, which reopens a JFileChooser until
 * classifierCheckFile returns a usable path or the user cancels, then writes the path to params
 * and to ImageJ's default directory. Leaving the pattern field stores its text as the pattern.
 */
package gui.components;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import genex.lib.parameters.ParamDefinitions.Key;

import ij.io.OpenDialog;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.MouseInputAdapter;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

/**
 * A panel for selecting, storing and outputting paths and filenames via GUI.
 * 
 */
public class PathSelectionPane extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final int dirFieldWidth = 30;
	private Parameters params;
	private JTextField pathField;
	private JTextField patternField;
	private String title;
	/**
	 * Keys are looked up by the JTextField instance that fired the event, so only fields
	 * registered through fileSelectSetup or textFocusSetup can be resolved.
	 */
	private Map<JTextField, Key> pathMap = new HashMap<>();
	
	private void setImageFileFilter(JFileChooser chooser)
	{
		// Adds three extension filters for common image formats; click then makes the accept-all
		// filter the active one, so these only appear as choices in the chooser's filter list.
		FileFilter filter = new FileNameExtensionFilter("Tiff file", "tif", "tiff");
        chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("JPEG file", "jpg", "jpeg");
        chooser.addChoosableFileFilter(filter);
		filter = new FileNameExtensionFilter("PNG file", "png");
        chooser.addChoosableFileFilter(filter);
	}
	
	public PathSelectionPane(final Parameters params, final String title, final Key key, final String pathToolTip, final boolean fileSel)
	{
		this.params = params;
		this.title = title;
		pathField = new JTextField(dirFieldWidth);
		pathField.setToolTipText(pathToolTip);
		
		// Two columns, the second growing; the label and path field span both, while the pattern
		// label and pattern field sit side by side.
		setLayout(new MigLayout("", "[][grow, fill]"));
		fileSelectSetup(pathField, pathListener, key);
				
		JLabel inputLabel = new JLabel(title);
		add(inputLabel, "growx, span 2, push, wrap");
		add(pathField, "span 2, growx, push, wrap");
		// A pattern row is added only for folder selection; with fileSel true, patternField stays
		// null.
		if (!fileSel)
		{
			JLabel patternLabel = new JLabel("Pattern");
			add(patternLabel, "");
			patternField = new JTextField();
			patternField.setText(params.getPattern(key));
			patternField.setToolTipText(StrDefs.PATTERN_TIP_TEXT);
			textFocusSetup(patternField, patternListener, key);
			add(patternField, "growx, span, push, wrap");
		}
	}
	
	/**
	 * Check whether the selected classifier file may be used.
	 * A file that does not exist yet is accepted; an existing file is only accepted
	 * after the user confirms overwriting it (if that check is enabled); a folder is rejected
	 * with a warning.
	 */
	private boolean fileSelectCheck(File file)
	{
		boolean acceptFile = false;
		if (file.exists())
		{
			if (Parameters.CLASSIFIER_OWRITE_CHECK && file.isFile())
			{
				// only a yes answer accepts the file
				int confirmResult = JOptionPane.showConfirmDialog(null, StrDefs.WARN_OWRITE_CLASSIFIER, StrDefs.WARNING, JOptionPane.YES_NO_OPTION);
				acceptFile = confirmResult == JOptionPane.YES_OPTION;
			} else if (file.isDirectory())
			{
				JOptionPane.showMessageDialog(null, StrDefs.WARN_FOLDER_SEL, 
					StrDefs.WARNING, JOptionPane.WARNING_MESSAGE);
			}
		} else
		{
			acceptFile = true;
		}
		return acceptFile;
	}
	
	private String classifierCheckFile(File file)
	{
		String result = "";
		boolean accept = false;
		String path = file.toString();
		
		// Any title other than the StrDefs.CLASSIFIER constant (compared by reference) takes a
		// folder: a selected file is replaced by its parent, so picking /data/run1/a.tif yields
		// /data/run1.
		if (title != StrDefs.CLASSIFIER)
		{
			accept = true;
			if (file.isFile())
			{
				path = file.getParent(); 
			}
		} else
		{
			accept = fileSelectCheck(file);
		}
		// A rejected choice returns the empty string, which click treats as a reason to ask again.
		if (accept)
		{
			result = path;
		}
		return result;
	}
		
	private void click(MouseEvent e, boolean getPath)
	{
		boolean cancelled = false;
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File(pathField.getText()));
		chooser.setDialogTitle(title);
		setImageFileFilter(chooser);
		// Keeps the all-files filter and makes it active, so files without an image extension stay
		// visible.
		chooser.setAcceptAllFileFilterUsed(true);
		chooser.setFileFilter(chooser.getAcceptAllFileFilter());
		// getPath is true from pathListener, which also allows directories, and false from
		// fileListener, which allows files only.
		if (getPath)
		{
			chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		} else
		{
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		}
		
		JTextField src = (JTextField) e.getSource();
		String path = "";
		// Repeats until a non-empty path is accepted or the dialog is cancelled; a classifier file
		// declined at the overwrite prompt, or a folder chosen for it, reopens the chooser.
		while (path.isEmpty() && !cancelled)
		{
			int chooserOutput = chooser.showOpenDialog(chooser);
			
			// Did the user select something?
			if (chooserOutput == JFileChooser.APPROVE_OPTION)
			{				
				File file = chooser.getSelectedFile();
				path = classifierCheckFile(file);

				if (!path.isEmpty())
				{
					src.setText(path);
					
					// Stores the path under the Key registered for the clicked field and makes it
					// ImageJ's default directory for later OpenDialog use.
					params.setPath(pathMap.get(src), path);
					OpenDialog.setDefaultDirectory(path);
				}
			} else if (chooserOutput == JFileChooser.CANCEL_OPTION)
			{
				cancelled = true;
			}
		} 
	}
	
	public MouseInputAdapter pathListener = new MouseInputAdapter()
	{	
		@Override
		public void mouseClicked(MouseEvent e)
		{
			click(e, true);
		}
	};
	
	public FocusAdapter patternListener = new FocusAdapter()
	{
		@Override
		public void focusLost(FocusEvent e)
		{
			// The pattern is saved only when focus leaves the field, so typed text does not reach
			// params until then.
			JTextField src = (JTextField) e.getSource();
			String text = src.getText(); 
			params.setPattern(pathMap.get(src), text);
		}
	};
	
	private void textFocusSetup(JTextField obj, FocusListener listener, Key key)
	{
		obj.addFocusListener(listener);
		pathMap.put(obj, key);
	}
	
	public MouseInputAdapter fileListener = new MouseInputAdapter()
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			click(e, false);
		}
	};
	
	private void fileSelectSetup(JTextField obj, MouseListener listener, Key key)
	{
		obj.addMouseListener(listener);
		obj.setText(params.getPath(key));
		pathMap.put(obj, key);
	}
}
