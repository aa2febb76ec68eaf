/*
 * JUnit tests that drive JPacker only through the widgets and panel it builds, checking circle
 * counts and radii, overlap, the R text field, timer and menu-item state, scene files and exit.
 * Each test calls start, or main for the application case, which leaves the instance in the shared
 * field p. The mouse helpers convert world points to panel pixels with the same scale that paint
 * uses. The pixel helper reads maxR, so drags rely on start having painted once. tearDown stops
 * both timers and disposes every frame, so no window or timer carries into the next test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.Vector;

import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of JPacker, driven through the menu items, text field and panel
 * that init() joins. Needs a display (xvfb-run on a machine without one).
 */
public class JPackerTest {
	/**
	 * Gives each test its own scratch folder, deleted afterwards, so the scene files of different
	 * tests never collide.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Null until a test starts JPacker; tearDown checks this before touching the timers.
	 */
	JPacker p;

	@After
	public void tearDown() throws Exception {
		// The timers are stopped on the event thread so that a running compressor or optimizer
		// cannot keep changing circles after the test has finished.
		if (p != null)
			onEdt(() -> { p.timer1.stop(); p.timer2.stop(); });
		for (Frame f : Frame.getFrames())
			f.dispose();
	}

	/** JPacker built as its host builds it, the panel sized and painted once. */
	void start(boolean applet) {
		// isApplet is static and is read while the instance is built, so it must be set first.
		// Since it stays set for the following tests, every test sets its own value through start.
		JPacker.isApplet = applet;
		p = new JPacker();
		p.init();
		// Sized to match the 400 x 400 transform that pixel assumes; the paint in shownR then
		// fills the R field.
		p.panel.setSize(400, 400);
		shownR();
	}

	static void onEdt(Runnable r) {
		try {
			// invokeAndWait returns only after the runnable has finished on the event thread. Its
			// checked exceptions are wrapped so that lambdas and callers need not declare them.
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Paints the panel and reads the R field. */
	double shownR() {
		// Painting onto an offscreen image runs paint without a visible window; R is read
		// afterwards because the tests rely on paint having refreshed the field.
		onEdt(() -> p.panel.paint(new BufferedImage(400, 400,
				BufferedImage.TYPE_INT_RGB).createGraphics()));
		return Double.parseDouble(p.tf2.getText());
	}

	static String cut4(double r) {
		// Truncates to four decimals rather than rounding, for example 12.34567 gives 123456.7,
		// then 123456, then "12.3456".
		return Double.toString(Math.floor(10000 * r) / 10000);
	}

	/**
	 * Radius of the smallest origin-centred circle that holds every circle: the farthest centre
	 * distance plus that circle's radius. A circle centred at (3,4) with width 2 gives 5 + 1 = 6,
	 * and an empty vector gives 0.
	 */
	static double circumradius(Vector<Ellipse2D> circles) {
		double r = 0;
		for (Ellipse2D c : circles)
			r = Math.max(r, Math.hypot(c.getCenterX(), c.getCenterY()) + c.getWidth() / 2);
		return r;
	}

	static String[] menus(JMenuItem anyMenu) {
		// Assumes the given menu sits directly on the menu bar; getMenu returns null for any bar
		// component that is not a menu, and those are skipped.
		JMenuBar bar = (JMenuBar) anyMenu.getParent();
		List<String> names = new java.util.ArrayList<String>();
		for (int i = 0; i < bar.getMenuCount(); i++)
			if (bar.getMenu(i) != null)
				names.add(bar.getMenu(i).getText());
		return names.toArray(new String[0]);
	}

	static void assertRadii(Vector<Ellipse2D> circles, int n) {
		// Scenes built by the program put the circle of radius i + 1 at index i, which is checked
		// with a 1e-9 tolerance.
		assertEquals(n, circles.size());
		for (int i = 0; i < n; i++)
			assertEquals(i + 1, circles.get(i).getWidth() / 2, 1e-9);
	}

	static boolean overlap(Vector<Ellipse2D> c) {
		for (int i = 0; i < c.size(); i++)
			for (int j = i + 1; j < c.size(); j++) {
				Ellipse2D a = c.get(i), b = c.get(j);
				double d = Math.hypot(a.getCenterX() - b.getCenterX(),
						a.getCenterY() - b.getCenterY());
				// Two circles overlap when their centre distance is below the sum of their radii.
				// The 1e-6 slack lets touching circles pass, so radii 1 and 2 at distance
				// 2.9999999 are not flagged.
				if (d < (a.getWidth() + b.getWidth()) / 2 - 1e-6)
					return true;
			}
		return false;
	}

	/** Pixel of a world point: paint's transform for the 400 x 400 panel. */
	int[] pixel(double x, double y) {
		// The scale maps maxR to 90% of the half-width. With maxR 10, s is 18 and world point
		// (1,2) lands at pixel (218,164); y is negated because screen y grows downward.
		double s = 200 * 0.9 / p.panel.maxR;
		return new int[] { (int) Math.round(200 + x * s),
				(int) Math.round(200 - y * s) };
	}

	void mouse(int id, int[] px) {
		// The event is dispatched on the calling thread and carries the button-1 mask, so the
		// panel's listeners see a left-button press or drag.
		p.panel.dispatchEvent(new MouseEvent(p.panel, id, 0,
				MouseEvent.BUTTON1_DOWN_MASK, px[0], px[1], 1, false,
				MouseEvent.BUTTON1));
	}

	/** Press at a world point, drag to another, release. */
	void drag(double x0, double y0, double x1, double y1) {
		mouse(MouseEvent.MOUSE_PRESSED, pixel(x0, y0));
		mouse(MouseEvent.MOUSE_DRAGGED, pixel(x1, y1));
		mouse(MouseEvent.MOUSE_RELEASED, pixel(x1, y1));
	}

	@Test
	public void applicationOpensApolloniusWithTenCircles() throws Exception {
		// main opens a frame titled Apollonius, which is found among all open frames; the JPacker
		// is the first component of its content pane.
		JPacker.main(new String[0]);
		Frame frame = null;
		for (Frame f : Frame.getFrames())
			if (f.getTitle().equals("Apollonius"))
				frame = f;
		assertTrue(frame.isVisible());
		p = (JPacker) ((javax.swing.JFrame) frame).getContentPane().getComponent(0);
		assertArrayEquals(new String[] { "File", "Container", "Options", "Operations" },
				menus(p.m1));
		assertRadii(p.panel.circles, 10);
		assertFalse(overlap(p.panel.circles));
		assertEquals("10", p.tf1.getText());
		shownR();
		// R equals the truncated circumradius, which shows that the default container is the
		// circle.
		assertEquals(cut4(circumradius(p.panel.circles)), p.tf2.getText());
	}

	@Test
	public void appletHasNoFileMenu() {
		start(true);
		// m2 is used here because the File menu does not exist in applet mode; a null fc means no
		// file chooser was made.
		assertArrayEquals(new String[] { "Container", "Options", "Operations" }, menus(p.m2));
		assertNull(p.fc);
		assertRadii(p.panel.circles, 10);
		p.it11.doClick(0);
		assertFalse(overlap(p.panel.circles));
	}

	@Test
	public void nFieldMakesNewInstance() {
		start(false);
		p.tf1.setText("7");
		p.tf1.postActionEvent();
		assertRadii(p.panel.circles, 7);
		assertFalse(overlap(p.panel.circles));
		p.compressor.actionPerformed(null); // the simulator holds the 7 circles
		assertRadii(p.panel.circles, 7);
	}

	@Test
	public void nFieldRejectsTextAndEmptiesOnZero() {
		start(false);
		Vector<Ellipse2D> before = new Vector<Ellipse2D>(p.panel.circles);
		p.tf1.setText("seven");
		// The parse error escapes the listener before the scene is replaced, so the circles stay
		// unchanged, while 0 yields an empty scene rather than an error.
		assertThrows(NumberFormatException.class, () -> p.tf1.postActionEvent());
		assertEquals(before, p.panel.circles);
		p.tf1.setText("0");
		p.tf1.postActionEvent();
		assertEquals(0, p.panel.circles.size());
	}

	@Test
	public void containerSquareAndCircleSetR() {
		start(false);
		// it5 selects the square container. half is the largest absolute edge coordinate of any
		// circle, that is, the half-side of the smallest origin-centred square, and circumsquare's
		// width must equal twice that value.
		p.it5.doClick(0);
		double half = 0;
		for (Ellipse2D c : p.panel.circles)
			half = Math.max(half, Math.max(Math.max(Math.abs(c.getMinX()), Math.abs(c.getMaxX())),
					Math.max(Math.abs(c.getMinY()), Math.abs(c.getMaxY()))));
		shownR();
		assertEquals(cut4(half), p.tf2.getText());
		assertEquals(p.panel.circumsquare.getWidth() / 2, half, 1e-9);
		p.it4.doClick(0);
		shownR();
		assertEquals(cut4(circumradius(p.panel.circles)), p.tf2.getText());
	}

	@Test
	public void legalizeRemovesOverlaps() {
		start(false);
		// Circle i gets radius i + 1 and centre (0.3i, 0.1i), since the corner is the centre minus
		// the radius. All centres lie within about 3 units, so the larger circles surely overlap.
		for (int i = 0; i < 10; i++)
			p.panel.circles.set(i, new Ellipse2D.Double(0.3 * i - (i + 1), 0.1 * i - (i + 1),
					2 * (i + 1), 2 * (i + 1)));
		assertTrue(overlap(p.panel.circles));
		p.it11.doClick(0);
		assertFalse(overlap(p.panel.circles));
		assertRadii(p.panel.circles, 10);
	}

	/** Waits up to 10 s for the running timer to bring R below r0. */
	double waitBelow(double r0) throws InterruptedException {
		double r = r0;
		// Polls up to 100 times at 100 ms intervals and stops as soon as R drops. On timeout it
		// returns a value not below r0, which fails the caller's assertion.
		for (int t = 0; t < 100 && r >= r0; t++) {
			Thread.sleep(100);
			r = shownR();
		}
		return r;
	}

	@Test
	public void compressionRunsOnTimerAndLowersR() throws Exception {
		start(false);
		double r0 = shownR();
		// Clicked on the event thread because the click starts timer1 and toggles the same menu
		// items that the timer's listener also works with.
		onEdt(() -> p.it12.doClick(0));
		assertTrue(p.timer1.isRunning());
		assertSame(p.compressor, p.timer1.getActionListeners()[0]);
		assertFalse(p.it12.isEnabled() || p.it14.isEnabled() || p.it15.isEnabled());
		assertTrue(p.it13.isEnabled());
		assertTrue(waitBelow(r0) < r0);
		onEdt(() -> p.it13.doClick(0));
		assertFalse(p.timer1.isRunning());
		assertTrue(p.it12.isEnabled() && p.it14.isEnabled());
		assertFalse(p.it13.isEnabled() || p.it15.isEnabled());

		p.it5.doClick(0); // square container
		r0 = shownR();
		// A direct call runs one compression step synchronously, with no timer involved.
		p.compressor.actionPerformed(null);
		assertTrue(shownR() < r0);
	}

	@Test
	public void randomOptimizationNeverRaisesRAndKeepsRadii() throws Exception {
		start(false);
		double r0 = shownR();
		// Optimization mirrors compression but uses timer2, and it15 is its stop item.
		onEdt(() -> p.it14.doClick(0));
		assertTrue(p.timer2.isRunning());
		assertSame(p.optimizer, p.timer2.getActionListeners()[0]);
		assertFalse(p.it12.isEnabled() || p.it13.isEnabled() || p.it14.isEnabled());
		assertTrue(p.it15.isEnabled());
		assertTrue(waitBelow(r0) < r0);
		onEdt(() -> p.it15.doClick(0));
		assertFalse(p.timer2.isRunning());
		assertTrue(p.it12.isEnabled() && p.it14.isEnabled());
		assertRadii(p.panel.circles, 10);

		p.it5.doClick(0); // square container
		// Three single steps; each may leave R unchanged but must never raise it or change any
		// radius.
		for (int k = 0; k < 3; k++) {
			r0 = shownR();
			p.optimizer.actionPerformed(null);
			assertTrue(shownR() <= r0);
			assertRadii(p.panel.circles, 10);
		}
	}

	@Test
	public void contactSimulationPushesNeighboursWhileDragging() {
		start(false);
		p.it7.doClick(0);
		assertTrue(p.panel.contactsim);
		Ellipse2D small = p.panel.circles.get(0), big = p.panel.circles.get(9);
		// The target, 3 units right of the largest circle's centre, lies inside that circle of
		// radius 10. Without contact simulation the dragged circle must therefore end up
		// overlapping it.
		drag(small.getCenterX(), small.getCenterY(), big.getCenterX() + 3, big.getCenterY());
		assertFalse(overlap(p.panel.circles));

		p.it7.doClick(0);
		assertFalse(p.panel.contactsim);
		small = p.panel.circles.get(0);
		big = p.panel.circles.get(9);
		drag(small.getCenterX(), small.getCenterY(), big.getCenterX() + 3, big.getCenterY());
		assertTrue(overlap(p.panel.circles));
	}

	@Test
	public void dragMovesPickedCircleOnly() {
		start(false);
		Ellipse2D big = p.panel.circles.get(9);
		int[] from = pixel(big.getCenterX(), big.getCenterY());
		mouse(MouseEvent.MOUSE_PRESSED, from);
		// A move of 20 pixels right and 10 up; dividing by s gives the world shift, with y
		// positive because the screen axis is flipped.
		mouse(MouseEvent.MOUSE_DRAGGED, new int[] { from[0] + 20, from[1] - 10 });
		mouse(MouseEvent.MOUSE_RELEASED, new int[] { from[0] + 20, from[1] - 10 });
		double s = 200 * 0.9 / p.panel.maxR;
		assertEquals(big.getCenterX() + 20 / s, p.panel.circles.get(9).getCenterX(), 1e-9);
		assertEquals(big.getCenterY() + 10 / s, p.panel.circles.get(9).getCenterY(), 1e-9);

		// after the release, and from a press on empty space, dragging moves nothing
		Vector<Ellipse2D> before = new Vector<Ellipse2D>(p.panel.circles);
		mouse(MouseEvent.MOUSE_DRAGGED, new int[] { 5, 5 });
		mouse(MouseEvent.MOUSE_PRESSED, new int[] { 0, 0 });
		mouse(MouseEvent.MOUSE_DRAGGED, new int[] { 200, 200 });
		assertEquals(before, p.panel.circles);
	}

	@Test
	public void saveWritesCountThenRadiusAndCentre() throws Exception {
		start(false);
		File f = tmp.newFile("scene.txt");
		p.saveScene(f.getPath());
		List<String> lines = Files.readAllLines(f.toPath());
		assertEquals("10", lines.get(0));
		for (int i = 0; i < 10; i++) {
			Ellipse2D c = p.panel.circles.get(i);
			// Each line after the count holds radius, x and y as written by Double.toString, so
			// the centres round-trip exactly.
			assertEquals((i + 1) + " " + c.getCenterX() + " " + c.getCenterY(), lines.get(i + 1));
		}
	}

	@Test
	public void loadReplacesSceneAndSimulator() throws Exception {
		start(false);
		File f = tmp.newFile("scene.txt");
		// A radius 1 circle at (0.5,0) has the bounding box (-0.5,-1,2,2), and a radius 3 circle
		// at (-5,2.25) has (-8,-0.75,6,6).
		Files.write(f.toPath(), "2\n1 0.5 0\n3 -5 2.25\n".getBytes());
		p.loadScene(f.getPath());
		assertEquals(2, p.panel.circles.size());
		assertEquals(new Ellipse2D.Double(-0.5, -1, 2, 2), p.panel.circles.get(0));
		assertEquals(new Ellipse2D.Double(-8, -0.75, 6, 6), p.panel.circles.get(1));
		double r0 = shownR();
		p.compressor.actionPerformed(null); // would fail on the old 10-circle simulator
		assertTrue(shownR() < r0);
	}

	@Test
	public void loadOfBadFileKeepsSceneAndPrintsException() throws Exception {
		start(false);
		File f = tmp.newFile("bad.txt");
		// The second record's x is the token "x", so reading a number fails with
		// InputMismatchException. loadScene reports this on System.out rather than throwing, which
		// is why stdout is captured.
		Files.write(f.toPath(), "2\n1 0 0\n3 x 0\n".getBytes());
		Vector<Ellipse2D> before = new Vector<Ellipse2D>(p.panel.circles);
		// Counting the entries of /proc/self/fd before and after the load (this works only on
		// Linux) shows that the file handle was released.
		int fds = new File("/proc/self/fd").list().length;
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf));
		try {
			p.loadScene(f.getPath());
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("InputMismatchException"));
		assertEquals(fds, new File("/proc/self/fd").list().length); // file closed
		assertEquals(before, p.panel.circles);
		p.compressor.actionPerformed(null); // simulator still matches the circles
	}

	@Test
	public void saveThenLoadKeepsCircles() throws Exception {
		start(false);
		Vector<Ellipse2D> saved = new Vector<Ellipse2D>(p.panel.circles);
		File f = tmp.newFile("scene.txt");
		p.saveScene(f.getPath());
		// Loading 3 circles in between ensures that the final equality comes from the file and not
		// from leftover state.
		p.tf1.setText("3");
		p.tf1.postActionEvent();
		p.loadScene(f.getPath());
		assertEquals(saved, p.panel.circles);
	}

	@Test
	@SuppressWarnings("removal")
	public void exitEndsTheProgram() {
		start(false);
		// Allows every permission except exit, turning System.exit into a SecurityException that
		// carries the status. This API is deprecated for removal, hence the suppression.
		SecurityManager sm = new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		};
		System.setSecurityManager(sm);
		try {
			SecurityException e = assertThrows(SecurityException.class, () -> p.it3.doClick(0));
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Cleared in finally so that later tests, and JUnit itself, can still exit normally.
			System.setSecurityManager(null);
		}
	}
}
