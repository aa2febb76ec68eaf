import java.awt.geom.Ellipse2D;
import java.util.Vector;

/**
 * Solves the optimization problem by contact simulation. The circles are
 * numbered. Positions and radii saved in double arrays.
 */

class ContactSimulator {
	/**
	 * The arrays are sized once from the constructor's vector; putCircles and getCircles rely on
	 * the panel's vector keeping this count.
	 */
	private int N; // number of circles
	private double[] cx; // x-coords
	private double[] cy; // y-coords
	private double[] cr; // radii
	private double[] dx; // infinitesimal displacements in x direction
	private double[] dy; // infinitesimal displacements in y direction
	private double step_length; // step length (for fine movement)

	/**
	 * Constructor. Create data structure for given vector of circles =
	 * ellipses.
	 * 
	 * @param circles
	 */
	public ContactSimulator(Vector<Ellipse2D> circles) {
		N = circles.size();
		cx = new double[N];
		cy = new double[N];
		cr = new double[N];
		dx = new double[N];
		dy = new double[N];
		for (int i = 0; i < N; i++) {
			Ellipse2D Ci = circles.get(i);
			cx[i] = Ci.getCenterX();
			cy[i] = Ci.getCenterY();
			// Radius is half the width, so each ellipse is taken to be a circle.
			cr[i] = Ci.getWidth() / 2;
		}
		step_length = 0.5;
	}

	/**
	 * Put circle data from vector to arrays.
	 * 
	 * @param circles
	 */
	public void putCircles(Vector<Ellipse2D> circles) {
		for (int i = 0; i < N; i++) {
			Ellipse2D Ci = circles.get(i);
			cx[i] = Ci.getCenterX();
			cy[i] = Ci.getCenterY();
			cr[i] = Ci.getWidth() / 2;
		}
	}

	/**
	 * Get circle data from array to vector.
	 * 
	 * @param circles
	 */
	public void getCircles(Vector<Ellipse2D> circles) {
		int N = circles.size();
		for (int i = 0; i < N; i++) {
			circles.set(i, new Ellipse2D.Double(cx[i] - cr[i], cy[i] - cr[i],
					2 * cr[i], 2 * cr[i]));
		}
	}

	/**
	 * Calculate the displacements.
	 */
	void findForces() {
		int i, j;
		for (i = 0; i < N; i++)
			dx[i] = dy[i] = 0;
		for (i = 0; i < N; i++) {
			for (j = i + 1; j < N; j++) {
				// add all pair forces
				double nx = cx[j] - cx[i];
				double ny = cy[j] - cy[i];
				double r = cr[j] + cr[i];
				double d = nx * nx + ny * ny;
				if (d < r * r) {
					// add f, n=f*n
					d = 0.25 * (d / (r * r) - 1);
					dx[i] += nx * d;
					dy[i] += ny * d;
					dx[j] -= nx * d;
					dy[j] -= ny * d;
				}
			}
		}
	}

	/**
	 * Move circle m by displacement u.
	 * 
	 * @param m
	 * @param ux
	 * @param uy
	 */
	public void move(int m, double ux, double uy) {
		cx[m] += ux;
		cy[m] += uy;
		// Only one relaxation step follows, so overlaps can remain after a move.
		findForces();
		for (int i = 0; i < N; i++) {
			cx[i] += dx[i];
			cy[i] += dy[i];
		}
	}

	/**
	 * Blows up circle m by amount r.
	 * 
	 * @param m
	 * @param r
	 */
	public void blowup(int m, double r) {
		// Growth is split into equal steps of at most step_length; r = 1.2 gives 3 steps of 0.4. A
		// non-positive r runs no step and changes nothing.
		int steps = (int) Math.ceil(r / step_length);
		double dr = r / steps;
		for (int j = 0; j < steps; j++) {
			cr[m] += dr;
			findForces();
			for (int i = 0; i < N; i++) {
				cx[i] += dx[i];
				cy[i] += dy[i];
			}
		}
	}

	/**
	 * Exchange positions of i and j.
	 * 
	 * @param i
	 * @param j
	 */
	public void exchange(int i, int j) {
		if (i == j) // no change
			return;
		double r = cx[i];
		cx[i] = cx[j];
		cx[j] = r;
		r = cy[i];
		cy[i] = cy[j];
		cy[j] = r;

		// Both circles shrink to the radius of the smaller index, and the larger one is then
		// regrown in place so neighbors are pushed aside gradually. Radii are reset to index + 1,
		// as randomInstance assigns them. For example, i = 2, j = 5 sets both to 3 and then
		// regrows circle 5 by 3 to 6.
		if (i < j) {
			cr[i] = cr[j] = i + 1;
			blowup(j, j - i);
			// Set exactly so that rounding in the step sizes does not accumulate.
			cr[j] = j + 1;
		} else {
			cr[i] = cr[j] = j + 1;
			blowup(i, i - j);
			cr[i] = i + 1;
		}
	}

	/**
	 * Compute maximal radius of configuration (1: circumcircle, otherwise
	 * circumsquare).
	 * 
	 * @return maximal radius
	 */
	public double maxRadius(int container) {
		double max = 0;
		double d;

		// Container 1 is a circle around the origin. Any other value is a square centered there,
		// measured by half its side.
		if (container == 1) {
			for (int i = 0; i < N; i++) {
				d = Math.sqrt(cx[i] * cx[i] + cy[i] * cy[i]) + cr[i];
				if (d > max)
					max = d;
			}
			return max;
		}

		for (int i = 0; i < N; i++) {
			d = Math.abs(cx[i] - cr[i]);
			if (d > max)
				max = d;
			d = Math.abs(cx[i] + cr[i]);
			if (d > max)
				max = d;
			d = Math.abs(cy[i] - cr[i]);
			if (d > max)
				max = d;
			d = Math.abs(cy[i] + cr[i]);
			if (d > max)
				max = d;
		}
		return max;
	}

	/**
	 * Pin-optimization
	 * @param steps steps
	 * @param container container
	 */	
	public void optimize(int steps, int container) {
		int m = 0;
		int dir = 0;

		for (int j = 0; j < steps; j++) {

			double max = 0;
			if (container == 1) {
				for (int i = 0; i < N; i++) {
					double ax = cx[i];
					double ay = cy[i];
					double ar = cr[i];
					double d = Math.sqrt(ax * ax + ay * ay) + ar;
					if (d > max) {
						max = d;
						m = i;
					}
				}
				double ax = cx[m];
				double ay = cy[m];
				// Moves the outermost circle step_length toward the origin; continue skips the
				// square branch.
				double d = -step_length / Math.sqrt(ax * ax + ay * ay);
				move(m, d * ax, d * ay);
				continue;
			}

			// find max of f_i()
			for (int i = 0; i < N; i++) {
				double d = Math.abs(cx[i] - cr[i]);
				if (d > max) {
					max = d;
					m = i;
					dir = 0;
				}
				d = Math.abs(cx[i] + cr[i]);
				if (d > max) {
					max = d;
					m = i;
					dir = 1;
				}
				d = Math.abs(cy[i] - cr[i]);
				if (d > max) {
					max = d;
					m = i;
					dir = 2;
				}
				d = Math.abs(cy[i] + cr[i]);
				if (d > max) {
					max = d;
					m = i;
					dir = 3;
				}
			}
			// now do the move
			switch (dir) {
			case 0:
				move(m, step_length, 0);
				break;
			case 1:
				move(m, -step_length, 0);
				break;
			case 2:
				move(m, 0, step_length);
				break;
			case 3:
				move(m, 0, -step_length);
				break;
			}
		}
	}
}
