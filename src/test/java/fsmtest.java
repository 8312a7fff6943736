/*
 * JUnit tests that open the font sheet maker window on the event thread, drive its buttons, text
 * fields and dialogs, and check the sheet image, the four layout fields and the saved PNG files.
 * Each test begins with start, which writes or deletes font.def before it builds the window. The
 * helpers find components by walking the Swing tree, queue button clicks, poll for dialogs and
 * wait for the event queue to drain. After each test every window is disposed, so a later dialog
 * search cannot match a stale window. The quit test checks the exit status in a separate Java
 * process.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the font sheet maker's window as a user would, under Xvfb. Runs in target/work.
 *
 */
public class fsmtest
{
	/**
	 * Font typed into the font chooser; the chooser tests compare the field's font name to it, so
	 * they expect the display to know this font.
	 */
	private static final String MONO = "DejaVu Sans Mono";

	@AfterEach
	public void close() throws Exception
	{
		// Disposes dialogs left open as well as the main window; dialog() scans every window by
		// title, so a leftover one with the same title could be returned.
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	@Test
	public void start_draws_the_sheet_in_the_measured_font() throws Exception
	{
		fsm f = start(null);
		int v[] = values(f);
		BufferedImage sheet = sheet(f);

		assertEquals("font sheet maker", f.getTitle());
		// With no font.def the four fields must match the measured cell of 13 point bold "courier
		// new bold", in the order that metrics returns them.
		assertArrayEquals(metrics(new Font("courier new bold",Font.BOLD,13)), v);
		// Defaults are 48 cells per row and 8 rows per set in 2 sets; a 9 pixel cell width, for
		// example, gives a 432 pixel wide sheet.
		assertEquals(v[0] * 48, sheet.getWidth());
		assertEquals(v[1] * 8 * 2, sheet.getHeight());
		assertTrue(has(sheet, 0, new Color(198,198,198)));
		assertTrue(has(sheet, 3 * 2 * v[1], new Color(222,49,8)));
	}

	@Test
	public void font_def_sets_the_layout() throws Exception
	{
		// font.def holds cells per row, set count and charset on three lines. The 12 characters at
		// 10 per row need 2 rows, so the height is 2 rows times 2 sets.
		fsm f = start("10\n2\nABCDEFGHIJKL\n");
		assertEquals(values(f)[0] * 10, sheet(f).getWidth());
		assertEquals(values(f)[1] * 2 * 2, sheet(f).getHeight());
	}

	@Test
	public void font_def_falls_back_to_defaults() throws Exception
	{
		// A line that is not a number resets all three values.
		fsm f = start("x\n2\nAB\n");
		assertEquals(values(f)[0] * 48, sheet(f).getWidth());
		assertEquals(values(f)[1] * 8 * 2, sheet(f).getHeight());
		close();

		// A number below 1 is replaced alone: 48 per row, 3 sets of one row.
		f = start("0\n3\nABC\n");
		assertEquals(values(f)[0] * 48, sheet(f).getWidth());
		assertEquals(values(f)[1] * 3, sheet(f).getHeight());
		close();

		// A file with no charset line resets all three too.
		f = start("16\n2\n");
		assertEquals(values(f)[0] * 48, sheet(f).getWidth());
		assertEquals(values(f)[1] * 8 * 2, sheet(f).getHeight());
	}

	@Test
	public void help_shows_the_help_text() throws Exception
	{
		fsm f = start(null);
		click(f, "Help");
		JDialog d = dialog("font sheet maker help", JOptionPane.class);
		assertTrue(message(d).startsWith("font sheet maker will help you create"));
		click(d, "OK");
		sync();
		assertFalse(d.isShowing());
	}

	@Test
	public void font_chooser_changes_the_font() throws Exception
	{
		fsm f = start(null);
		click(f, "Font");
		JDialog d = dialog("font chooser", null);
		JTextField name = check(d, MONO);
		click(d, "+");
		// Starting at 13 points, two presses of + and one of - leave 14, which the field's font
		// then shows.
		click(d, "+");
		click(d, "-");
		sync();
		assertEquals(MONO, name.getText());
		assertEquals(new Font(MONO,Font.PLAIN,14), name.getFont());

		click(d, "Ok");
		sync();
		int v[] = metrics(new Font(MONO,Font.PLAIN,14));
		assertArrayEquals(v, values(f));
		assertEquals(v[0] * 48, sheet(f).getWidth());
	}

	@Test
	public void font_chooser_keeps_the_font_on_unknown_names_and_cancel() throws Exception
	{
		fsm f = start(null);
		click(f, "Font");
		JDialog d = dialog("font chooser", null);
		check(d, MONO);
		// An unknown name leaves the field in the last good font, so Ok below applies that font at
		// its unchanged 13 points.
		assertEquals(MONO, check(d, "no such font at all").getFont().getName());
		click(d, "Ok");
		sync();
		int v[] = metrics(new Font(MONO,Font.PLAIN,13));
		assertArrayEquals(v, values(f));

		click(f, "Font");
		d = dialog("font chooser", null);
		check(d, "DejaVu Serif");
		click(d, "Cancel");
		sync();
		assertArrayEquals(v, values(f));
	}

	@Test
	public void refresh_redraws_with_typed_values() throws Exception
	{
		fsm f = start(null);
		// Fields are width, height, x offset and y offset in tree order. The sheet is 10 times 48
		// wide and 20 times 8 rows times 2 sets high. The -1 x offset is kept, while the next test
		// shows 0 and -5 rejected for width and height.
		type(f, "10", "20", "-1", "15");
		click(f, "Refresh");
		sync();
		assertArrayEquals(new int[] {10,20,-1,15}, values(f));
		assertEquals(480, sheet(f).getWidth());
		assertEquals(320, sheet(f).getHeight());
	}

	@Test
	public void refresh_keeps_values_that_are_not_numbers_or_too_small() throws Exception
	{
		fsm f = start(null);
		int v[] = values(f);
		type(f, "0", "-5", "x", "");
		click(f, "Refresh");
		sync();
		assertArrayEquals(v, values(f));
		assertEquals(v[0] * 48, sheet(f).getWidth());
	}

	@Test
	public void colors_recolors_a_set() throws Exception
	{
		fsm f = start(null);
		choose_set_1_blue(f, "Ok");
		// Band two cell heights down, where the default colors draw green before set 1 is
		// recolored.
		int top = 2 * values(f)[1];
		assertTrue(has(sheet(f), top, Color.BLUE));
		assertFalse(has(sheet(f), top, new Color(107,222,90)));
	}

	@Test
	public void colors_cancel_and_no_colors() throws Exception
	{
		fsm f = start(null);
		choose_set_1_blue(f, "Cancel");
		assertTrue(has(sheet(f), 2 * values(f)[1], new Color(107,222,90)));
		assertFalse(has(sheet(f), 2 * values(f)[1], Color.BLUE));

		AtomicReference<colorchooser> c = new AtomicReference<>();
		// Built with invokeLater because it opens a modal error dialog; invokeAndWait would block
		// here until that dialog closed.
		SwingUtilities.invokeLater(() -> c.set(new colorchooser(f, new Color[0])));
		JDialog d = dialog("choose color", JOptionPane.class);
		assertTrue(message(d).startsWith("An error occured when choosing colors."));
		click(d, "OK");
		sync();
		assertNull(c.get().getColors());
	}

	@Test
	public void save_writes_a_png_and_replaces_after_yes() throws Exception
	{
		fsm f = start(null);
		Path png = Paths.get("sheet.png").toAbsolutePath();
		Files.deleteIfExists(png);
		Files.deleteIfExists(Paths.get("sheet"));
		// The name has no extension, yet the image is read back from sheet.png, so saving adds the
		// extension.
		JFileChooser chooser = save(f, "sheet");
		assertEquals(1, chooser.getChoosableFileFilters().length);
		assertTrue(chooser.getFileFilter().accept(new File("a.PNG")));
		assertFalse(chooser.getFileFilter().accept(new File("a.txt")));
		sync();
		BufferedImage saved = ImageIO.read(png.toFile());
		assertEquals(sheet(f).getWidth(), saved.getWidth());
		assertEquals(sheet(f).getHeight(), saved.getHeight());
		assertEquals(sheet(f).getRGB(0,0), saved.getRGB(0,0));

		// With a 10 pixel width the replaced file must be 480 pixels wide, which shows that the
		// Yes answer wrote the new sheet.
		type(f, "10", "20", "0", "15");
		click(f, "Refresh");
		// The file now exists, so saving asks whether to replace it before writing.
		save(f, "sheet.png");
		JDialog d = dialog("font sheet maker save", JOptionPane.class);
		click(d, "Yes");
		sync();
		assertEquals(480, ImageIO.read(png.toFile()).getWidth());
	}

	@Test
	public void save_keeps_the_file_on_no_and_reports_a_failed_write() throws Exception
	{
		fsm f = start(null);
		Path png = Paths.get("kept.png").toAbsolutePath();
		// Three bytes that are not an image; they must survive the No answer unchanged.
		Files.write(png, new byte[] {1,2,3});
		save(f, "kept.png");
		click(dialog("font sheet maker save", JOptionPane.class), "No");
		sync();
		assertArrayEquals(new byte[] {1,2,3}, Files.readAllBytes(png));

		// The folder does not exist, so the write fails and an error message is shown in its
		// place.
		save(f, "no such folder/x.png");
		JDialog d = dialog("font sheet maker save", JOptionPane.class);
		assertTrue(message(d).startsWith("An error occured when saving the image."));
		click(d, "OK");
	}

	@Test
	public void quit_exits_with_status_0() throws Exception
	{
		// Runs this class's main in a new JVM on the same class path, so pressing Quit ends that
		// process and not the test run.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"),"bin","java").toString(),
									   "-cp", System.getProperty("java.class.path"), "fsmtest").inheritIO().start();
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	/**
	 * The child program of quit_exits_with_status_0: starts the window and presses Quit.
	 *
	 * @param args unused.
	 */
	public static void main(String args[]) throws Exception
	{
		fsm f = start(null);
		click(f, "Quit");
	}

	/*** helpers ***/

	private static fsm start(String def) throws Exception
	{
		// A relative path, so font.def is written to the working directory the tests run in. A
		// null def deletes it and the window starts with its defaults.
		Path file = Paths.get("font.def");
		if (def == null)
			Files.deleteIfExists(file);
		else
			Files.writeString(file, def);

		AtomicReference<fsm> f = new AtomicReference<>();
		// The window is built and shown on the event thread; invokeAndWait returns only after show
		// has run.
		SwingUtilities.invokeAndWait(() -> { f.set(new fsm()); f.get().show(); });
		return f.get();
	}

	/** Types a font name into the font chooser and presses Check. */
	private static JTextField check(JDialog d, String name) throws Exception
	{
		// The first text field in the chooser's tree is the font name field.
		JTextField field = all(d, JTextField.class).get(0);
		SwingUtilities.invokeAndWait(() -> field.setText(name));
		click(d, "Check");
		sync();
		return field;
	}

	private static void choose_set_1_blue(fsm f, String answer) throws Exception
	{
		click(f, "Colors");
		JDialog d = dialog("color chooser", JComboBox.class);
		// Index 1 picks the second set, the one the color tests then look for two cell heights
		// down.
		SwingUtilities.invokeAndWait(() -> all(d, JComboBox.class).get(0).setSelectedIndex(1));
		click(d, "Choose");
		JDialog picker = dialog("color chooser", JColorChooser.class);
		SwingUtilities.invokeAndWait(() -> all(picker, JColorChooser.class).get(0).setColor(Color.BLUE));
		click(picker, "OK");
		click(d, answer);
		sync();
	}

	private static JFileChooser save(fsm f, String name) throws Exception
	{
		click(f, "Save");
		JDialog d = dialog("Save", JFileChooser.class);
		JFileChooser chooser = all(d, JFileChooser.class).get(0);
		// An absolute path makes the result independent of the chooser's current directory.
		SwingUtilities.invokeAndWait(() -> all(chooser, JTextField.class).get(0).setText(new File(name).getAbsolutePath()));
		click(chooser, "Save");
		return chooser;
	}

	private static void type(fsm f, String... texts) throws Exception
	{
		List<JTextField> fields = all(f, JTextField.class);
		SwingUtilities.invokeAndWait(() -> { for (int i = 0 ; i < texts.length ; i++) fields.get(i).setText(texts[i]); });
	}

	/** Width, height, x offset and y offset as the four fields show them. */
	private static int[] values(fsm f)
	{
		List<JTextField> fields = all(f, JTextField.class);
		int v[] = new int[4];
		for (int i = 0 ; i < 4 ; i++)
			v[i] = Integer.parseInt(fields.get(i).getText());
		return v;
	}

	/** The cell width, height and offsets that a font should give. */
	private static int[] metrics(Font font)
	{
		FontMetrics fm = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(font);
		// The cell is as wide as the widest of W, M and m. Height and ascent are each reduced by
		// 3, and the leading is the x offset.
		int w = Math.max(fm.charWidth('W'), Math.max(fm.charWidth('M'), fm.charWidth('m')));
		return new int[] {w, fm.getHeight() - 3, fm.getLeading(), fm.getMaxAscent() - 3};
	}

	private static BufferedImage sheet(fsm f)
	{
		for (JLabel l : all(f, JLabel.class))
			if (l.getIcon() instanceof ImageIcon)
				return (BufferedImage)((ImageIcon)l.getIcon()).getImage();
		throw new AssertionError("no sheet");
	}

	/** Whether the pixel row at y holds the color. */
	private static boolean has(BufferedImage image, int y, Color c)
	{
		// Scans a band of up to 20 rows from y, clipped to the image; with a height of 100 and y
		// 90, rows 90 to 99 are checked.
		for (int r = y ; r < Math.min(y + 20, image.getHeight()) ; r++)
			for (int x = 0 ; x < image.getWidth() ; x++)
				if (image.getRGB(x,r) == c.getRGB())
					return true;
		return false;
	}

	private static String message(JDialog d)
	{
		// Concatenation turns a null message into the text "null" rather than throwing.
		return "" + all(d, JOptionPane.class).get(0).getMessage();
	}

	private static void click(Component c, String text)
	{
		for (AbstractButton b : all(c, AbstractButton.class))
			if (text.equals(b.getText()))
			{
				// Queued instead of run with invokeAndWait, since a click that opens a modal
				// dialog would block this thread until the dialog closed. Only the first matching
				// button in tree order is clicked.
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		throw new AssertionError("no button " + text);
	}

	private static void sync() throws Exception
	{
		// The empty task runs after every event queued before it, so earlier clicks and field
		// edits have finished when this returns.
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Waits for a showing dialog with the title that holds a component of the class. */
	private static JDialog dialog(String title, Class<?> holding) throws Exception
	{
		// Polls 200 times at 50 ms, giving a dialog about 10 seconds to appear.
		for (int i = 0 ; i < 200 ; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())
					&& (holding == null || !all(w, holding).isEmpty()))
					return (JDialog)w;
			Thread.sleep(50);
		}
		throw new AssertionError("no dialog " + title);
	}

	private static <T> List<T> all(Component c, Class<T> type)
	{
		List<T> found = new ArrayList<>();
		// Pre-order search that includes c itself, so lists come out in tree order and index 0 is
		// the first match.
		if (type.isInstance(c))
			found.add(type.cast(c));
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents())
				found.addAll(all(child, type));
		return found;
	}
}
