import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The panel which draws the circles to the screen window. Notes: this program
 * uses two extra data structures for circle packing: - circle presentation as
 * vector of Ellipse2D - circle (x,y,r) in double [=C-arrays]
 */

class MyPanel extends JPanel implements MouseListener, MouseMotionListener {
	private static final long serialVersionUID = 1L;
	/**
	 * container modes
	 */
	public final int CIRCLE = 1;
	final int SQUARE = 2;

	/**
	 * mouse event modes
	 */
	final int PICKCIRCLE = 3, MOVECIRCLE = 4;

	/**
	 * vector of circles
	 */
	Vector<Ellipse2D> circles = new Vector<Ellipse2D>();

	/**
	 * container given as circle
	 */
	Ellipse2D circumcircle;
	/**
	 * container given as square
	 */
	Rectangle2D circumsquare;
	/**
	 * JTextField = display radius
	 */
	JTextField tf;
	/**
	 * radius of container
	 */
	double maxR;
	/**
	 * container type (circle or square)
	 */
	int container;
	/**
	 * contact simulation: legalize the configuration while dragging
	 */
	boolean contactsim = false;
	/**
	 * contact simulator used for compression and random optimization
	 */
	ContactSimulator CS = null;

	/**
	 * last point
	 */
	Point2D lastPoint = null;
	/**
	 * current drag point
	 */
	Point2D dragPoint = new Point2D.Double();
	/**
	 * mouse mode: pick or move circle
	 */
	int mouseMode;
	/**
	 * index of the picked circle
	 */
	int pickCircle;

	/**
	 * Constructor.
	 */
	public MyPanel() {
		addMouseListener(this);
		addMouseMotionListener(this);
		mouseMode = PICKCIRCLE;
		pickCircle = -1;
		// CIRCLE is 1 because ContactSimulator treats container 1 as the circle and every other
		// value as the square.
		container = CIRCLE;
	}

	/**
	 * Get x,y in world coordinates.
	 * 
	 * @param x
	 * @param y
	 */
	Point2D worldCoord(int x, int y) {
		// Inverts paint's transform: the shorter side spans -1..1 around the center with y up,
		// then the result is scaled by maxR / 0.9. With w = 600, h = 400 and maxR = 9, pixel (500,
		// 100) maps to (10, 5). maxR comes from the last paint, so before any paint every point
		// maps to the origin.
		int w = getWidth();
		int h = getHeight();

		double px;
		double py;

		if (w > h) {
			px = (2.0 * x - w) / h;
			py = 1 - 2.0 * y / h;
		} else {
			px = 2.0 * x / w - 1;
			py = (h - 2.0 * y) / w;
		}
		return new Point2D.Double(px * maxR / 0.9, py * maxR / 0.9);
	}

	/**
	 * Contact simulation. 200 steps.
	 */
	public void compress() {
		// Pulls in drags and legalize results first. The vector must still hold the simulator's
		// circle count.
		CS.putCircles(circles);
		CS.optimize(200, container);
		CS.getCircles(circles);
		repaint();
	}

	/**
	 * Remove collisions between circles.
	 */
	public void legalize() {
		int i, j;
		double d;
		int n = circles.size(); // circle number
		double[] dx = new double[n];
		double[] dy = new double[n];
		double s, xi, yi, ri, xj, yj, rj, xx, yy;

		int l = 0;
		// Each pass computes all displacements from the old positions and then applies them
		// together. It repeats until the total movement is at most 1e-9.
		while (true) {
			s = 0; // find the forces
			for (i = 0; i < n; i++)
				dx[i] = dy[i] = 0;
			for (i = 0; i < n; i++) {
				// find the ith circle
				Ellipse2D Ci = circles.get(i);
				xi = Ci.getCenterX();
				yi = Ci.getCenterY();
				ri = Ci.getWidth() / 2;
				// find the jth circles
				for (j = i + 1; j < n; j++) {
					Ellipse2D Cj = circles.get(j);
					xj = Cj.getCenterX();
					yj = Cj.getCenterY();
					rj = Cj.getWidth() / 2;
					d = (xi - xj) * (xi - xj) + (yi - yj) * (yi - yj);
					if (d > (ri + rj) * (ri + rj))
						continue;
					d = Math.sqrt(d);
					// Each circle of an overlapping pair moves half the overlap along the line of
					// centers. Radii 2 and 3 with centers 4 apart move 0.5 each.
					d = (ri + rj - d) / (2 * d);
					dx[i] += d * (xi - xj);
					dy[i] += d * (yi - yj);
					dx[j] -= d * (xi - xj);
					dy[j] -= d * (yi - yj);
				}
			}
			// change circle location by displacement:
			for (i = 0; i < n; i++) {
				Ellipse2D Ci = circles.get(i);
				xx = Ci.getCenterX() + dx[i];
				yy = Ci.getCenterY() + dy[i];
				ri = Ci.getWidth() / 2;
				s += Math.abs(dx[i]) + Math.abs(dy[i]);
				circles.set(i, new Ellipse2D.Double(xx - ri, yy - ri, 2 * ri,
						2 * ri));
			}
			l++;
			// Negated so that a NaN sum also ends the loop.
			if (!(s > 1.0e-9))
				break;
		}
		repaint();
	}

	/**
	 * Random hopping. repeat 40 times; try 6 local/global transitions, then
	 * 200 optimization steps.
	 */
	public void randomOptimization() {
		int trials = 40;
		int level = 6;
		int n, i, N, c1, c2;
		double R0, R1;
		N = circles.size();
		// CS is not reloaded from circles here, so trials start from the simulator's last state.
		for (n = 0; n < trials; n++) {
			// get the radius
			R0 = CS.maxRadius(container);

            // c1, c2: random numbers
			for (i = 0; i < level; i++) {
				// Trials 0, 5, ..., 35 swap two random circles. The rest swap neighbors, skipping
				// when c1 is the last index.
				c1 = (int) Math.floor(N * Math.random());
                // swap circles with neighboring ones (unimodal)
				if (n % 5 != 0) { 
					if (c1 + 1 < N)
						CS.exchange(c1, c1 + 1);
				} else {
                    // swap with random circle (global move)
					c2 = (int) Math.floor(N * Math.random());
					CS.exchange(c1, c2);
				}
			}
			CS.optimize(200, container);
			R1 = CS.maxRadius(container);
			// Keep the result only if the container shrank. Otherwise reset the simulator to the
			// last accepted layout, which circles still holds.
			if (R1 < R0) {
				CS.getCircles(circles);
			} else
				CS.putCircles(circles);
		}
		repaint();
	}

	/**
	 * Panel graphics.
	 */
	@Override
	public void paint(Graphics g) {

		Graphics2D g2 = (Graphics2D) g; // graphics

		int w = getWidth();
		int h = getHeight();
		g2.setColor(Color.white);
		g2.fillRect(0, 0, w, h);

		// With no circles, maxR and the radius field keep their previous values.
		if (circles.size() == 0)
			return;

		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);

		// Origin at the panel center, y pointing up, shorter side two units wide. The later scale
		// by 0.9 / maxR leaves a 10% margin.
		g2.translate(w / 2.0, h / 2.0);
		if (w > h)
			g2.scale(h / 2.0, -h / 2.0);
		else
			g2.scale(w / 2.0, -w / 2.0);

		// Recomputed on every paint, and worldCoord reads it. The radius field shows it cut to
		// four decimals, so 12.345678 appears as 12.3456.
		maxR = 0;

		// case container=circle
		if (container == CIRCLE) {
			for (Ellipse2D C : circles) {
				double r = C.getWidth() / 2;
				double x = C.getX() + r;
				double y = C.getY() + r;
				r += Math.sqrt(x * x + y * y);
				if (r > maxR)
					maxR = r;
			}
			circumcircle = new Ellipse2D.Double(-maxR, -maxR, 2 * maxR, 2 * maxR);
		} else { // case container=square
			for (Ellipse2D C : circles) {
				double r = Math.abs(C.getMinX());
				r = Math.max(r, Math.abs(C.getMaxX()));
				r = Math.max(r, Math.abs(C.getMinY()));
				r = Math.max(r, Math.abs(C.getMaxY()));
				if (r > maxR)
					maxR = r;
			}
			circumsquare = new Rectangle2D.Double(-maxR, -maxR, 2 * maxR,
					2 * maxR);
		}

        // now set the radius
		tf.setText(Double.toString(Math.floor(10000 * maxR) / 10000));

		// linewidth
		g2.setStroke(new BasicStroke(0.004f * (float) maxR));
		g2.scale(0.9 / maxR, 0.9 / maxR);

		// fill circles with one of four colors depending on the radius
		for (int i = circles.size() - 1; i >= 0; i--) {
			// Drawn from last to first so lower-index circles end up on top.
			Ellipse2D C = circles.get(i);
			// Colors repeat every four radii: radius 1 is green, 2 yellow, 3 blue, 4 red, and 5
			// green again.
			int col = (int) Math.round(C.getWidth() / 2 - 1) % 4;
			switch (col) {
			case 0:
				g2.setColor(Color.green);
				break;
			case 1:
				g2.setColor(Color.yellow);
				break;
			case 2:
				g2.setColor(Color.blue);
				break;
			case 3:
				g2.setColor(Color.red);
				break;
			}
			g2.fill(C); // fill circle
			g2.setColor(Color.black);
			g2.draw(C); // edge of circle
		}

		g2.setColor(Color.black);
		// round container
		if (container == CIRCLE)
			g2.draw(circumcircle);
		else
			// square container
			g2.draw(circumsquare);
	}

	/**
	 * Generate a random instance.
	 * 
	 * @param n
	 */
	public void randomInstance(int n) {

		// Half-width of the square the centers are drawn from; n = 10 gives about 15.81.
		double d = Math.pow(n, 1.5) / 2;

		circles.clear();
		for (int i = 0; i < n; i++) {
			double x = d * (2.0 * Math.random() - 1);
			double y = d * (2.0 * Math.random() - 1);
			// radii 1..n
			double r = (i + 1.0);
			Ellipse2D C = new Ellipse2D.Double(x - r, y - r, 2 * r, 2 * r);
			circles.add(C);
		}

		// Overlaps are removed before the simulator copies the circles, so it starts from a legal
		// layout.
		legalize();
		CS = new ContactSimulator(circles);
	}

	/**
	 * Unused mouse event handlers.
	 * @param e
	 */
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	/**
	 * On circle pressed event.
	 * @param e
	 */
	public void mousePressed(MouseEvent e) {
		Point2D q = worldCoord(e.getX(), e.getY());

		if (mouseMode == PICKCIRCLE) {
			dragPoint.setLocation(q);
			pickCircle = -1;
			int i = 0;
			// The first circle in vector order that contains the point is picked.
			for (Ellipse2D C : circles) {
				if (C.contains(q)) {
					pickCircle = i;
					mouseMode = MOVECIRCLE;
					return;
				}
				i++;
			}
		}

		if (mouseMode == MOVECIRCLE)
			dragPoint.setLocation(q);
	}

	/**
	 * Mouse release event.
	 * @param e
	 */
	public void mouseReleased(MouseEvent e) {
		boolean shiftMode, ctrlMode;

		shiftMode = e.isShiftDown();
		ctrlMode = e.isControlDown();

		mouseMode = PICKCIRCLE;
		repaint();
	}

	/**
	 * Drag ellipse event.
	 * @param e
	 */

	public void mouseDragged(MouseEvent e) {
		Point2D q = worldCoord(e.getX(), e.getY());

		if (mouseMode == MOVECIRCLE) {
			if (pickCircle < 0)
				return;
			// current ellipse
			Ellipse2D C = circles.elementAt(pickCircle);
			double cx = C.getCenterX();
			double cy = C.getCenterY();
			double cr = C.getWidth() / 2;
			// Shifted by the mouse movement since the last event, so the grab offset is kept.
			cx = cx + q.getX() - dragPoint.getX();
			cy = cy + q.getY() - dragPoint.getY();
			
			// new ellipse
			Ellipse2D Cnew = new Ellipse2D.Double(cx - cr, cy - cr, 2 * cr,
					2 * cr);
			circles.setElementAt(Cnew, pickCircle);
			dragPoint.setLocation(q);
			// Runs after every drag event and can also push the dragged circle away from the
			// cursor.
			if (contactsim)
				legalize();
		}
		repaint();
	}
}
