/*
 * Runs a modal dialog that lets the user recolor each entry of a Color array one at a time. The
 * constructor checks the array, copies every color into a working array, builds the window and
 * blocks in show() until the dialog is disposed. Choose edits the working copy at the index picked
 * in the combo box. Ok makes the working array the result, while Cancel or closing leaves the
 * caller's array as the result, which the caller reads through getColors once the constructor
 * returns.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Shows a window for selecting and assigning colors.
 *
 */
public class colorchooser extends JDialog 
{
	private JButton choosebutton;
	private JButton okbutton;
	private JButton cancelbutton;
	private JComboBox mycombobox;
	/**
	 * Result returned by getColors: the caller's array until Ok replaces it with the working
	 * array.
	 */
	private Color origcolors[];
	/**
	 * Working copies edited by Choose, one per entry of origcolors and in the same order.
	 */
	private Color colors[];

	/**
	 * Constructs a color chooser.
	 *
	 * @param p_parent the parent component.
	 * @param mycolors the colors to set.
	 */
	public colorchooser(Component p_parent, Color mycolors[])
	{
		// Modal, so show() at the end of the constructor does not return until the dialog is
		// disposed; the parent must be a Frame or the cast throws.
		super((Frame)p_parent,true);

		try
		{
			// Rejects a null or empty array, or a null first entry, by throwing into the catch
			// below.
			if ((mycolors == null) ||
				 (mycolors.length <= 0) ||
				 (mycolors[0] == null))
				 throw new NullPointerException();
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(getInstance(),
										 "An error occured when choosing colors.\n",
										 "choose color",
										 JOptionPane.PLAIN_MESSAGE);	
			// Stops construction before any field is set and before the window is built or shown.
			return;
		}

		origcolors = mycolors;
		colors = new Color[origcolors.length];
		// Copies each color by its RGB value so edits made with Choose stay in colors and leave
		// the caller's array unchanged until Ok.
		for (int i = 0 ; i < origcolors.length ; i++)
			colors[i] = new Color(origcolors[i].getRGB());

		make_window();
		register_events();
	
		setLocationRelativeTo(p_parent);
	
		setResizable(false);
		show();
	}

	/**
	 * Returns the colors set.
	 *
	 * @return the colors set.
	 */
	public Color[] getColors()
	{
		return origcolors;
	}

	/*** private methods ***/

	private void make_window()
	{		
		JLabel setlabel = new JLabel("Set:");
		mycombobox = new JComboBox();
		// Items are the indexes as text, so the selected index addresses colors directly; with
		// three colors the box offers 0, 1 and 2.
		for (int i = 0; i < origcolors.length ; i++)
			mycombobox.addItem("" + i);


		choosebutton = new JButton("Choose");

		okbutton = new JButton("Ok");
		cancelbutton = new JButton("Cancel");

		JPanel temp1 = new JPanel();
		temp1.setLayout(new FlowLayout());
		temp1.add(setlabel);
		temp1.add(mycombobox);
		temp1.add(choosebutton);

		JPanel temp2 = new JPanel();
		temp2.setLayout(new FlowLayout());
		temp2.add(okbutton);
		temp2.add(cancelbutton);

		JPanel temp3 = new JPanel();
		temp3.setLayout(new BorderLayout());
		temp3.add(temp1,BorderLayout.CENTER);
		temp3.add(temp2,BorderLayout.SOUTH);
		getContentPane().add(temp3);

		setTitle("color chooser");
		pack();
	}

	private void register_events()
	{
		// Closing the window disposes it without touching origcolors, so it acts like Cancel.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		ActionEventHandler myactionlistener = new ActionEventHandler();
		choosebutton.addActionListener(myactionlistener);
		okbutton.addActionListener(myactionlistener);
		cancelbutton.addActionListener(myactionlistener);
	}

	/*** inner classes ***/

	private Component getInstance()
	{
		// Gives the inner handler a reference to the dialog, since this inside the handler means
		// the handler.
		return this;
	}

	private class ActionEventHandler implements ActionListener
	{	
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

			if (source == choosebutton)
			{
				int i = mycombobox.getSelectedIndex(); 

				// Opens the standard Swing color dialog seeded with the working color; it returns
				// null when the user cancels, and the null check then keeps the old color.
				Color mynewcolor = JColorChooser.showDialog(getInstance(),
															"color chooser",
															colors[i]);

				if (mynewcolor != null)
					colors[i] = mynewcolor;
			}
			else if (source == okbutton)
			{
				// Publishes the working array as the result; disposing then lets show() in the
				// constructor return.
				origcolors = colors;
				dispose();
			}
			else if (source == cancelbutton)
			{
				dispose();
			}
		}
	}
}
