/*
 * Runs a modal dialog where the user types a font family, checks it and resizes it in one-point
 * steps, previewing it on the text field itself. The working font lives in myfont and on the
 * field, while origfont holds the result read through getFont after the constructor's show()
 * returns. Check and Ok both test the typed name with is_font before building a plain font at the
 * field's current size. Ok then copies myfont into origfont, while Cancel or closing leaves the
 * initial font as the result.
 */
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Shows a window for selecting fonts.
 *
 *
 */
public class fontchooser extends JDialog
{
	private JButton checkbutton;
	private JButton okbutton;
	private JButton cancelbutton;
	private JButton smallerbutton;
	private JButton biggerbutton;
	private JTextField fontnamefield;
	/**
	 * Result returned by getFont; changed only by Ok.
	 */
	private Font origfont;
	/**
	 * Working font built by Check and the size buttons.
	 */
	private Font myfont;

	/**
	 * Constructs a font chooser.
	 *
	 * @param p_parent the parent component.
	 * @param p_font the font chooser's initial value.
	 */
	public fontchooser(Component p_parent, Font p_font)
	{
		// Modal, so show() at the end of the constructor blocks until the dialog is disposed; the
		// parent must be a Frame or the cast throws.
		super((Frame)p_parent,true);

		// Both start as the caller's font, so Cancel returns exactly the font passed in.
		origfont = p_font;
		myfont = origfont;

		make_window();
		register_events();

		setLocationRelativeTo(p_parent);

		setResizable(false);
		show();
	}

	/**
	 * Returns the font chosen by the user.
	 *
	 * @return the font chosen by the user.
	 */
	public Font getFont()
	{
		// Overrides Component.getFont, so on this dialog it returns the chosen font rather than
		// the component's own font.
		return origfont;
	}

	/*** private methods ***/

	private void make_window()
	{
		// The field shows the family name and previews it by rendering in that font; origfont must
		// be non-null here.
		fontnamefield = new JTextField(origfont.getName(),20);
		checkbutton = new JButton("Check");
		smallerbutton = new JButton("-");
		biggerbutton = new JButton("+");

		fontnamefield.setFont(origfont);

		okbutton = new JButton("Ok");
		cancelbutton= new JButton("Cancel");

		JPanel temp1 = new JPanel();
		temp1.setLayout(new FlowLayout());
		temp1.add(fontnamefield);
		temp1.add(checkbutton);
		temp1.add(smallerbutton);
		temp1.add(biggerbutton);

		JPanel temp2 = new JPanel();
		temp2.setLayout(new FlowLayout());
		temp2.add(okbutton);
		temp2.add(cancelbutton);

		JPanel temp3 = new JPanel();
		temp3.setLayout(new BorderLayout());
		temp3.add(temp1,BorderLayout.CENTER);
		temp3.add(temp2,BorderLayout.SOUTH);
		getContentPane().add(temp3);

		setTitle("font chooser");
		pack();

		// Sizes are only known after the first pack; the field keeps its width but takes the Check
		// button's height, and the second pack lays the window out again with it.
		Dimension mysize = checkbutton.getSize();
		Dimension mysize2 = fontnamefield.getSize();
		mysize2.setSize(mysize2.getWidth(),mysize.getHeight());
		fontnamefield.setPreferredSize(mysize2);

		pack();
	}

	private void register_events()
	{
		// Closing disposes without touching origcolors or origfont, so it acts like Cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		ActionEventHandler myactionlistener = new ActionEventHandler();
		checkbutton.addActionListener(myactionlistener);
		smallerbutton.addActionListener(myactionlistener);
		biggerbutton.addActionListener(myactionlistener);
		okbutton.addActionListener(myactionlistener);
		cancelbutton.addActionListener(myactionlistener);
	}

	private boolean is_font(String fontname)
	{
		// Java maps an unknown family name to the logical Dialog font, so a resolved face name of
		// Dialog.plain is taken to mean the name was not found.
		Font test = new Font(fontname,Font.PLAIN,12);
		return !test.getFontName().equals("Dialog.plain");
	}

	/*** inner classes ***/

	private class ActionEventHandler implements ActionListener
	{	
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

			if (source == checkbutton)
			{
				String mynewfont = fontnamefield.getText();

				if (is_font(mynewfont))
				{
					// Keeps the current preview size and forces plain style; the field text is
					// replaced by the font's own name.
					myfont = new Font(mynewfont,Font.PLAIN,
									  fontnamefield.getFont().getSize());
					fontnamefield.setFont(myfont);
					fontnamefield.setText(myfont.getName());
				}
			}
			else if (source == smallerbutton)
			{
				Font oldfont = fontnamefield.getFont();
				// Rebuilds from the field's current font one point smaller, for example 13 becomes
				// 12, using its face name.
				myfont = new Font(oldfont.getFontName(),Font.PLAIN,
								  oldfont.getSize() - 1);
				fontnamefield.setFont(myfont);
			}
			else if (source == biggerbutton)
			{
				Font oldfont = fontnamefield.getFont();
				// Same as the smaller button but one point larger, for example 13 becomes 14.
				myfont = new Font(oldfont.getFontName(),Font.PLAIN,
								  oldfont.getSize() + 1);
				fontnamefield.setFont(myfont);
			}
			else if (source == okbutton)
			{
				String mynewfont = fontnamefield.getText();

				// Re-tests the typed text so a name entered without Check still applies; if it
				// fails, the last checked or resized font in myfont is kept.
				if (is_font(mynewfont))
					myfont = new Font(mynewfont,Font.PLAIN,
									  fontnamefield.getFont().getSize());

				origfont = myfont;
				dispose();
			}
			else if (source == cancelbutton)
			{
				dispose();
			}
		}
	}
}
