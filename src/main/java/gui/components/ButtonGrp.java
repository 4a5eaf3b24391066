package gui.components;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * A panel holding a group of buttons, side by side or one above the other.
 */
public class ButtonGrp extends JPanel
{
	private static final long serialVersionUID = 1L;

	public void hSetup(JButton... buttons)
	{
		setup("fillx", buttons);
	}

	public void vSetup(JButton... buttons)
	{
		// wrap 1 starts a new row after each button, so they are stacked; growx lets each one fill
		// the width.
		setup("fillx, wrap 1", buttons);
	}

	private void setup(String layout, JButton[] buttons)
	{
		// Each setup call sets a new layout but does not remove buttons added before.
		setLayout(new MigLayout(layout));
		for (JButton button : buttons)
		{
			add(button, "growx");
		}
	}
}
