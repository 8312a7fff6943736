/*
 * Builds the main window that renders a character set onto a sheet image: one grid block per color
 * set, stacked vertically, with every cell the same width and height. The constructor sets default
 * metrics, loads the row width, set count and characters from font.def, derives one color per set,
 * then builds the window, which measures the font and draws the first sheet. Font and Colors run
 * the modal choosers and redraw, Refresh applies the typed cell size and offsets, and Save writes
 * the current image as PNG. All drawing goes through update_image, which rebuilds fontimage from
 * the fields and writes the values back to the text boxes.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

/**
 * The font sheet maker main class.
 *
 */

public class fsm extends JFrame
{
	/**
	 * Characters per row of the sheet.
	 */
	private int xchars;
	/**
	 * Number of color sets; each set is a full copy of the charset drawn in its own color.
	 */
	private int nsets;
	private String charset;

	/**
	 * Cell width in pixels.
	 */
	private int myw;
	/**
	 * Cell height in pixels.
	 */
	private int myh;
	/**
	 * Horizontal position of each glyph's drawing origin inside its cell.
	 */
	private int myxoff;
	/**
	 * Baseline position of each glyph inside its cell.
	 */
	private int myyoff;
	private int mysize;
	private Font myfont;
	/**
	 * One color per set, indexed by set number.
	 */
	private Color mycolors[];

	private JButton helpbutton;
	private JButton fontbutton;
	private JButton refreshbutton;
	private JButton colorbutton;
	private JButton savebutton;
	private JButton quitbutton;
	private JTextField wfield;
	private JTextField hfield;
	private JTextField xofffield;
	private JTextField yofffield;

	private BufferedImage fontimage;
	private JLabel fontimagelabel;

	private String helptext = "font sheet maker will help you create\nmonospace font sheets for your favourite game.\n\n"+
						 "1. choose a font (append ' bold' or '.bold' to make it bold).\n"+
						 "2. adjust the offsets and refresh (optional).\n"+
						 "3. change the colors (optional).\n"+
						 "4. save the font.";

	/**
	 * Constructs a new instance of the class.
	 *
	 */
	public fsm()
	{
		// Defaults that generate_attribs replaces from the font's metrics when the window is
		// built.
		myw = 8;
		myh = 12;
		myxoff = 0;
		myyoff = 8;
		mysize = 13;
		myfont = new Font("courier new bold",Font.BOLD,mysize);

		// Must run before generate_colors, which sizes the color array by nsets.
		read_def_file("font.def");
		generate_colors();

		make_window();
		register_events();
		setLocationRelativeTo(null);
	}

	/*** private methods ***/

	private void make_window()
	{

		helpbutton = new JButton("Help");
		fontbutton = new JButton("Font");
		refreshbutton = new JButton("Refresh");
		colorbutton = new JButton("Colors");
		savebutton = new JButton("Save");
		quitbutton = new JButton("Quit");

		JLabel wlabel = new JLabel("Width:");
		JLabel hlabel = new JLabel("Height:");
		JLabel xofflabel = new JLabel("X offset:");
		JLabel yofflabel = new JLabel("Y offset:");
		wfield = new JTextField(""+myw,2);
		hfield = new JTextField(""+myh,2);
		xofffield = new JTextField(""+myxoff,2);
		yofffield = new JTextField(""+myyoff,2);

		JPanel temp1 = new JPanel();
		temp1.setLayout(new GridLayout(2,4,2,2));
		temp1.add(wlabel);
		temp1.add(wfield);
		temp1.add(hlabel);
		temp1.add(hfield);
		temp1.add(xofflabel);
		temp1.add(xofffield);
		temp1.add(yofflabel);
		temp1.add(yofffield);

		// Used only so generate_attribs can get a Graphics for font metrics; update_image replaces
		// it with an image sized to the sheet.
		fontimage = new BufferedImage(384,192,BufferedImage.TYPE_INT_RGB);
		ImageIcon imageicon = new ImageIcon(fontimage);
		fontimagelabel = new JLabel(imageicon);
		// Metrics must be set before drawing, and the text fields above must already exist because
		// update_image writes to them.
		generate_attribs();
		update_image();

		JScrollPane temp2 = new JScrollPane(fontimagelabel);

		JPanel temp3 = new JPanel();
		temp3.setLayout(new FlowLayout());
		temp3.add(helpbutton);
		temp3.add(fontbutton);
		temp3.add(temp1);
		temp3.add(refreshbutton);
		temp3.add(colorbutton);
		temp3.add(savebutton);
		temp3.add(quitbutton);

		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(temp3,BorderLayout.NORTH);
		panel.add(temp2,BorderLayout.CENTER);
		getContentPane().add(panel);

		setTitle("font sheet maker");
		pack();
	}

	private void register_events()
	{
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		ActionEventHandler myactionlistener = new ActionEventHandler();
		helpbutton.addActionListener(myactionlistener);
		fontbutton.addActionListener(myactionlistener);
		refreshbutton.addActionListener(myactionlistener);
		colorbutton.addActionListener(myactionlistener);
		savebutton.addActionListener(myactionlistener);
		quitbutton.addActionListener(myactionlistener);
	}

	private void read_def_file(String filename)
	{
		try (BufferedReader defreader = new BufferedReader(new FileReader(filename)))
		{
			// The file holds three lines: characters per row, number of sets, and the charset. Any
			// failure, such as a missing file, a non-number or a missing or empty charset, resets
			// all three to defaults. Values below 1 are replaced one by one.

			xchars = Integer.parseInt(defreader.readLine());
			if (xchars < 1)
				xchars = 48;

			nsets = Integer.parseInt(defreader.readLine());
			if (nsets < 1)
				nsets = 8;

			charset = defreader.readLine();
			if ((charset == null) || (charset.length() < 1))
				throw new NullPointerException();
		}
		catch(Exception e)
		{
			xchars = 48;
			nsets = 8;
			charset =  " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~\u00df";
		}
	}

	private void generate_colors()
	{	
		Color spectrum[] = new Color[8];
		spectrum[0] = new Color(198,198,198);
		spectrum[1] = new Color(107,222,90);
		spectrum[2] = new Color(181,181,255);
		spectrum[3] = new Color(222,49,8);
		spectrum[4] = new Color(255,198,49);
		spectrum[5] = new Color(173,107,247);
		spectrum[6] = new Color(238,107,24);
		spectrum[7] = new Color(255,181,181);

		mycolors = new Color[nsets];
	
		for (int i = 0 ; i < nsets ; i++)
		{
			// Cycles through the eight base colors, so with 10 sets, sets 8 and 9 reuse the first
			// two.
			mycolors[i] = spectrum[i % spectrum.length];
		}
	}

	private void generate_attribs()
	{
		Graphics g = fontimage.getGraphics();
		g.setFont(myfont);
		FontMetrics fm = g.getFontMetrics();

		// Cell width is the widest of W, M and m; with widths 9, 10 and 8 it becomes 10.
		myw = fm.charWidth('W');

		int max = fm.charWidth('M');
		if (max > myw)
			myw = max;

		max = fm.charWidth('m');
		if (max > myw)
			myw = max;

		// Cell height and baseline are both the font's values less three pixels; the x offset is
		// the font's leading.
		myh = fm.getHeight() - 3; 
		myyoff = fm.getMaxAscent() - 3;
		myxoff = fm.getLeading();
	}

	private void update_image()
	{
		// Rows per set, rounded up: 96 characters at 48 per row give 2 rows, 97 give 3 with the
		// last row mostly empty.
		int ychars = charset.length() / xchars;
		if (ychars * xchars < charset.length())
			ychars++;

		// With 48 per row, 8 by 12 cells, 8 sets and 2 rows per set, the sheet is 384 by 192.
		int sheetw = myw * xchars;
		int sheeth = myh * nsets * ychars;
	
		fontimage = new BufferedImage(sheetw,sheeth,BufferedImage.TYPE_INT_RGB);
		Graphics g = fontimage.getGraphics();
		g.clearRect(0,0,sheetw,sheeth);
		g.setFont(myfont);

		for (int i = 0 ; i < nsets ; i++)
		{
			g.setColor(mycolors[i]);
			for (int y = 0 ; y < ychars ; y++)
			{
				for (int x = 0 ; x < xchars ; x++)
				{
					// Skips cells past the end of the charset in the last row; the baseline is the
					// set's block start plus the row, so set 1, row 0 with 2 rows per set, height
					// 12 and offset 8 lands at 8 + 24 = 32.
					if (((y * xchars) + x) < charset.length())
						g.drawString(""+charset.charAt((y * xchars) + x), myxoff + (x * myw), myyoff +((i * ychars + y) * myh));
				}
			}
		}

		// A new icon is needed because fontimage is a new object on each call.
		ImageIcon imageicon = new ImageIcon(fontimage);
		fontimagelabel.setIcon(imageicon);

		// Writes back the values actually used, so a rejected Refresh entry or metrics from
		// generate_attribs show in the fields.
		wfield.setText(""+myw);
		hfield.setText(""+myh);
		xofffield.setText(""+myxoff);
		yofffield.setText(""+myyoff);

		repaint();
	}

	private void save_font(String filename)
	{
		try
		{
			File outfile = new File(filename);

			// The extension is appended only when the given name neither exists nor ends in .png,
			// so sheet becomes sheet.png, but an existing file named sheet stays the target.
			if (!outfile.exists() && !filename.toLowerCase().endsWith(".png"))
			{
				filename += ".png";
				outfile = new File(filename);
			}

			if (outfile.exists())
			{
				 int result = JOptionPane.showConfirmDialog(this, outfile.getName() + " already exists.\nDo you want to replace it?", "font sheet maker save", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				 // On No nothing is written and the existing file is left as it was.
				 if (result == JOptionPane.YES_OPTION)
					ImageIO.write(fontimage,"png", outfile);
			}
			else
			{
				ImageIO.write(fontimage,"png", outfile);
			}
		}
		catch (Exception e)
		{
			// Any failure, including an I/O error from ImageIO, ends here and is reported with its
			// message.
			JOptionPane.showMessageDialog(getInstance(),
										 "An error occured when saving the image.\n" + e.getMessage(),
										 "font sheet maker save",
										 JOptionPane.PLAIN_MESSAGE);
		}
	}

	private int parse_int(JTextComponent textfield, int oldvalue)
	{
		int value;
	
		try
		{
			// Returns oldvalue when the text is not an integer, for example abc or an empty field.
			value = Integer.parseInt(textfield.getText());
		}
		catch (Exception e)
		{
			value = oldvalue;
		}

		return value;
	}

	/*** public methods ***/
	
	/**
	 * Shows the font sheet maker.
	 *
	 */
	public void show()
	{
		super.show();
	}

	/*** inner classes ***/

	private Component getInstance()
	{
		return this;
	}

	private static class MyFilter extends FileFilter
	{
	    public boolean accept(File f)
		{
			// Directories are accepted so the user can navigate; only .png files are listed, since
			// the accept-all filter is turned off below.
			return f.isDirectory() || f.getName().toLowerCase().endsWith(".png");
    	}

		public String getDescription()
		{
			return "PNG Files (*.png)";
		}
	}

	private class ActionEventHandler implements ActionListener
	{	
		public void actionPerformed(ActionEvent e)
		{
			Object source = e.getSource();

			if (source == helpbutton)
			{
				JOptionPane.showMessageDialog(getInstance(),helptext,"font sheet maker help",JOptionPane.PLAIN_MESSAGE);
			}
			else if (source == fontbutton)
			{
				// The chooser is modal, so getFont already holds the chosen font, or the old one
				// on cancel; generate_attribs then replaces any typed cell size and offsets.
				fontchooser myfontchooser = new fontchooser(getInstance(),myfont);
				myfont = myfontchooser.getFont();
				generate_attribs();
				update_image();
			}
			else if (source == refreshbutton)
			{
				// Width and height are taken only when positive; offsets are taken as typed,
				// negative values included.
				int mywt = parse_int(wfield,myw);
				if (mywt > 0)
					myw = mywt;

				int myht = parse_int(hfield,myh);
				if (myht > 0)
					myh = myht;

				myxoff = parse_int(xofffield,myxoff);
				myyoff = parse_int(yofffield,myyoff);

				update_image();
			}
			else if (source == colorbutton)
			{
				// Modal as well, so getColors returns the edited array after Ok or the current one
				// after Cancel.
				colorchooser mycolorchooser = new colorchooser(getInstance(),mycolors);
				mycolors = mycolorchooser.getColors();
				update_image();
			}
			else if (source == savebutton)
			{
				JFileChooser chooser = new JFileChooser();
				chooser.addChoosableFileFilter(new MyFilter());
				chooser.setAcceptAllFileFilterUsed(false);
		        int returnVal = chooser.showSaveDialog(getInstance());
				if(returnVal == JFileChooser.APPROVE_OPTION)
				{
					save_font(chooser.getSelectedFile().getPath());
				}
			}
			else if (source == quitbutton)
			{
				// Ends the program at once, just as closing the window does.
				System.exit(0) ;
			}
		}
	}

	/**
	 * The main method.
	 *
	 * @param args unused.
	 */
	public static void main(String args[])
	{
		// Builds the window, loading font.def and drawing the first sheet, then shows it.
		new fsm().show();
	}
}
