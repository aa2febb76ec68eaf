import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Ellipse2D;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Locale;
import java.util.Scanner;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JApplet;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * The main class of the programme (= applet given to frame). Implements the
 * menu and text fields. Draws into our panel.
 */

public class JPacker extends JApplet implements ActionListener, KeyListener {
	private static final long serialVersionUID = 1L;
	/**
	 * if true: applet version; if false: application version
	 */
	static boolean isApplet = true;

	private JMenuBar mb;
	JMenu m1, m2, m3, m4;
	JMenuItem it1, it2, it3, it4, it5, it7, it8, it9, it10, it11, it12, it13,
			it14, it15;
	JFileChooser fc;
	JTextField tf1, tf2;
	Box box;

	MyPanel panel;
	Timer timer1, timer2, timer3;

	// timed execution of the container optimization
	ActionListener compressor = new ActionListener() {
		// Timer ticks run on the Swing event thread, so the interface waits while a full 200-step
		// compression runs.
		public void actionPerformed(ActionEvent e) {
			panel.compress();
		}
	};

	// timed execution of random hopping
	ActionListener optimizer = new ActionListener() {
		// Each tick runs a complete round of 40 random-hopping trials.
		public void actionPerformed(ActionEvent e) {
			panel.randomOptimization();
		}
	};

	/**
	 * Initializes menu, text fields and panel.
	 */
	@Override
	public void init() {

		mb = new JMenuBar();
		// file menu only in the application version
		if (!isApplet) {
			m1 = new JMenu("File");
			it1 = new JMenuItem("Load");
			it2 = new JMenuItem("Save");
			it3 = new JMenuItem("Exit");
			it1.addActionListener(this);
			it2.addActionListener(this);
			it3.addActionListener(this);
			m1.add(it1);
			m1.add(it2);
			m1.addSeparator();
			m1.add(it3);
			mb.add(m1);
		}

		m2 = new JMenu("Container");
		it4 = new JMenuItem("Circle");
		it5 = new JMenuItem("Square");

		// add action listener
		it4.addActionListener(this);
		it5.addActionListener(this);

		// add to menu
		m2.add(it4);
		m2.add(it5);
		mb.add(m2);

		m3 = new JMenu("Options");
		it7 = new JRadioButtonMenuItem("Contactsimulation");

		// add action listener
		it7.addActionListener(this);

		// add to menu
		m3.add(it7);
		mb.add(m3);

		m4 = new JMenu("Operations");
		it11 = new JMenuItem("Legalize");
		it12 = new JMenuItem("Start compression");
		it13 = new JMenuItem("Stop compression");
		it14 = new JMenuItem("Start random optimization");
		it15 = new JMenuItem("Stop random optimization");

		// add action listener
		it11.addActionListener(this);
		it12.addActionListener(this);
		it13.addActionListener(this);
		it14.addActionListener(this);
		it15.addActionListener(this);

		// disable timer termination menu items for start
		it13.setEnabled(false);
		it15.setEnabled(false);

		// add to menu
		m4.add(it11);
		m4.add(it12);
		m4.add(it13);
		m4.add(it14);
		m4.add(it15);
		mb.add(m4);

		if (!isApplet)
			fc = new JFileChooser();

		// text fields to menu
		tf1 = new JTextField(); // input number of circles
		tf1.setMaximumSize(new Dimension(20, 20));
		tf1.addActionListener(this);

		mb.add(Box.createRigidArea(new Dimension(20, 1)));
		mb.add("East", new JLabel("N: "));
		mb.add("East", tf1);

		tf2 = new JTextField(); // show container radius
		tf2.setMaximumSize(new Dimension(80, 20));
		tf2.addActionListener(this);

		mb.add(Box.createRigidArea(new Dimension(20, 1)));
		mb.add("East", new JLabel("R: "));
		mb.add("East", tf2);

		add("North", mb);

		panel = new MyPanel();
		add(panel);
		// paint writes the container radius into this field, so it must be set before the panel is
		// first painted.
		panel.tf = tf2; // panel gets pointer to text field

		// timers for compression and random optimization
		timer1 = new Timer(1000, compressor);
		timer2 = new Timer(1000, optimizer);

		// generate initial configuration
		panel.randomInstance(10);
		// randomInstance also creates panel.CS, which compression and random optimization need.
		tf1.setText("10");
	}

	/**
	 * Load scene from file.
	 * @param filename filename
	 */
	public void loadScene(String filename) {
		try (FileInputStream file = new FileInputStream(filename)) {
			Scanner s = new Scanner(file);
			s.useLocale(Locale.US);
			// File format is the circle count, then radius, x and y for each circle. Locale.US
			// makes the scanner expect a decimal point, as written by saveScene.
			int n = s.nextInt();
			// Read into a new list, so a read error, which is only printed to standard output,
			// keeps the old scene.
			Vector<Ellipse2D> circles = new Vector<Ellipse2D>();
			for (int i = 1; i <= n; i++) {
				double cr = s.nextDouble();
				double cx = s.nextDouble();
				double cy = s.nextDouble();
				circles.add(new Ellipse2D.Double(cx - cr, cy - cr, 2 * cr, 2 * cr));
			}
			panel.circles = circles;
			// Rebuilt because the simulator's arrays are sized to the circle count.
			panel.CS = new ContactSimulator(panel.circles);
			panel.repaint();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Save scene in file.
	 * @param filename filename
	 */
	public void saveScene(String filename) {
		try {
			FileOutputStream file = new FileOutputStream(filename);
			PrintStream s = new PrintStream(file);
			int n = panel.circles.size();
			s.println(n);
			for (Ellipse2D Ci : panel.circles) {
				double x = Ci.getCenterX();
				double y = Ci.getCenterY();
				double r = Ci.getWidth() / 2;
				// The radius is written truncated to int, so only integer radii survive a save and
				// reload; 2.7 would come back as 2.
				s.println((int) r + " " + x + " " + y);
			}
			file.close();
		} catch (Exception e) {
			System.out.println(e);
		}
	}

	/**
	 * Key handler unused.
	 */
	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		System.out.print(e.getKeyCode());
		if (e.getKeyCode() == KeyEvent.VK_C)
			System.out.println();

	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Menu event handler
	 */
	public void actionPerformed(ActionEvent e) {
		// it1 to it3 exist only in the application. In the applet they are null, so equals never
		// matches them.
		if (!isApplet) {
			if (e.getSource().equals(it1)) { // load
				if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
					return;

				loadScene(fc.getSelectedFile().getPath());
				panel.repaint();
			}
			if (e.getSource().equals(it2)) { // save
				if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
					return;
				saveScene(fc.getSelectedFile().getPath());
			}
		}

		// exit
		if (e.getSource().equals(it3)) {
			System.exit(0);
		}

		// choose circle container
		if (e.getSource().equals(it4)) {
			panel.container = panel.CIRCLE;
			panel.repaint();
		}

		// choose square container
		if (e.getSource().equals(it5)) {
			panel.container = panel.SQUARE;
			panel.repaint();
		}

		// contact simulation
		if (e.getSource().equals(it7)) {
			panel.contactsim = !panel.contactsim;
			panel.repaint();
		}

		// remove collisions
		if (e.getSource().equals(it11)) {
			panel.legalize();
			panel.repaint();
		}

		// start timer1: compress the scene
		if (e.getSource().equals(it12)) {
			// Only one timer runs at a time. Starting either disables both start items, since both
			// timers change panel.CS and circles.
			timer1.start();
			it12.setEnabled(false);
			it13.setEnabled(true);
			it14.setEnabled(false);
			it15.setEnabled(false);
		}

		// stop timer1: stop compressing
		if (e.getSource().equals(it13)) {
			timer1.stop();
			it12.setEnabled(true);
			it13.setEnabled(false);
			it14.setEnabled(true);
			it15.setEnabled(false);
		}

		// start timer2: random hopping around
		if (e.getSource().equals(it14)) {
			timer2.start();
			it12.setEnabled(false);
			it13.setEnabled(false);
			it14.setEnabled(false);
			it15.setEnabled(true);
		}

		// end timer2: end random hopping
		if (e.getSource().equals(it15)) {
			timer2.stop();
			it12.setEnabled(true);
			it13.setEnabled(false);
			it14.setEnabled(true);
			it15.setEnabled(false);
		}

		// Input text field
		if (e.getSource().equals(tf1)) {
			// Text that is not an integer throws NumberFormatException out of this handler and
			// leaves the scene unchanged. A value of 0 or less gives an empty scene.
			int n = Integer.parseInt(tf1.getText());
			panel.randomInstance(n);
			panel.repaint();
		}
	}

	/**
	 * Main method. Application version.
	 * @param args
	 */
	public static void main(String[] args) {
		// Must be set before init, which reads it to decide whether the File menu and file chooser
		// are built.
		isApplet = false; // applet version -> true
		JApplet applet = new JPacker();
		applet.setPreferredSize(new Dimension(500, 500));
		applet.init();
		JFrame frame = new JFrame("Apollonius");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setLayout(new BorderLayout());
		frame.add(applet, BorderLayout.CENTER);
		frame.setPreferredSize(new Dimension(500, 500));
		frame.pack();
		frame.setVisible(true);
	}
}
