package org.quadaren.telravia;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.JPanel;

import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.script.ScriptPackage;
import org.quadaren.telravia.script.TelraviaScript;

/**
 * Panel that shows a Surface scaled up as a grid of pixel cells, or through a 3D canvas.
 */
public final class BlinkenImage extends JPanel {

	private static final long serialVersionUID = -627599076866023075L;

	Surface surf;
	int border;
	Color marker;
	
	// styles
	public static final int STYLE_REGULAR = 0;
	public static final int STYLE_VLINE = 1;
	public static final int STYLE_HLINE = 2;
	/**
	 * VLINE and HLINE are separate bits, so CROSS draws both bars.
	 */
	public static final int STYLE_CROSS = 1|2;
	public static final int STYLE_DOTS = 4;
	/**
	 * Numerically equal to DOTS|VLINE, but every use checks for STYLE_3D first, so the bit tests in
	 * updatePixel never see it.
	 */
	public static final int STYLE_3D = 5; // OpenGL style - other style is not 3d

	private int style = STYLE_REGULAR;

	static Class glclass;
	static Method pickmethod;
	static Method displaymethod;
	Component canvas_3d;

	public void start3d(ScriptPackage pack, Main main) throws Exception {
		// Calling this while already in 3D replaces the previous canvas.
		if (style == STYLE_3D) // switch previous to 3d => remove previous
			remove(canvas_3d);
		TelraviaScript render3d = pack.find("render3d");
		if (render3d == null)
			throw new NullPointerException("The profile needs a \"render3d\"-script which contains instructions on how to render the scene in 3d.");
		// GLLayer is looked up by reflection once and cached in static fields. If the class is
		// absent, Class.forName throws and the style stays unchanged.
		if (glclass == null) {
			glclass = Class.forName("org.quadaren.telravia.GLLayer"); // test if available
			pickmethod = glclass.getMethod("pick", int.class, int.class);
			displaymethod = glclass.getMethod("display");
		}
		canvas_3d = (Component) glclass.getMethod("getCanvas", TelraviaScript.class, BlinkenImage.class).invoke(null, render3d, this);
		setLayout(new BorderLayout());
		add(canvas_3d, BorderLayout.CENTER);
		canvas_3d.addMouseListener(main);
		canvas_3d.addMouseMotionListener(main);
		// Set only after the canvas is in place, because paint and screenToMatrix use canvas_3d
		// whenever style is STYLE_3D.
		style = STYLE_3D;
		repaint();
	}

	/**
	 * Sets the style of the pixels
	 * 
	 * @param style ID of the style
	 */
	public void setStyle(int style) {
		// 3D needs a render script, so it can only be entered through start3d.
		if (style == STYLE_3D)
			throw new IllegalStateException("Can not setStyle 3D - use start3d()!");
		if (this.style == STYLE_3D)
			remove(canvas_3d);
		this.style = style;
		repaint();
	}

	/**
	 * Returns the current style
	 */
	public int getStyle() {
		return style;
	}

	public BlinkenImage() {
	}

	public BlinkenImage(Surface surf) {
		this.surf = surf;
	}

	public BlinkenImage(Surface surf, int border) {
		this.surf = surf;
		this.border = border;
	}

	public BlinkenImage(Surface surf, int border, Color marker) {
		this.surf = surf;
		this.border = border;
		this.marker = marker;
	}

	@Override
	public final void paint(Graphics g) {
		// In 3D mode Swing paints the child canvas; otherwise the whole panel is drawn by hand.
		if (style == STYLE_3D) // 3D
			super.paint(g);
		else
			paint(g, true, true);
	}

	/**
	 * Tells the OpenGL 3D-renderer to draw itself
	 */
	public void paint3d() {
		if (style == STYLE_3D)
			try {
				displaymethod.invoke(canvas_3d);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
	}

	public final void paint(boolean drawgrid, boolean drawpixels) {
		if (style == STYLE_3D) {
			canvas_3d.repaint();
		}
		else {
			// getGraphics may return null while the panel is not displayable, and the
			// three-argument paint returns early in that case.
			paint(this.getGraphics(), drawgrid, drawpixels);
		}
	}

	@Override
	public void setBackground(Color col) {
		// Only stores the color used behind the cells; the Swing background is left unchanged.
		this.background = col;
	}

	public void setLinecolor(Color col) {
		this.linecolor = col;
	}

	Color background = Color.BLACK;
	Color linecolor = Color.YELLOW;

	final private void updatePixel(Graphics g, int i, int j, double x, double y, int linew, double xdelta, double ydelta) {
		int col = surf.getPixel(i, j);
		g.setColor(new Color(col, false));
		// Cells are inset by linew so that the grid line stays visible around the fill.
		if (style == STYLE_REGULAR)
			g.fillRect((int) x + linew, (int) y + linew, (int) (xdelta + x) - linew - (int) x, (int) (ydelta + y) - linew - (int) y);
		else {
			// draw the pixel according to style
			if ((style & STYLE_VLINE) == STYLE_VLINE) {
				// Line styles draw a bar 3 pixels wide through the cell center, kept 4 pixels from
				// the cell edges.
				int xx = (int) (x + xdelta / 2) - 1;
				g.drawLine(xx, (int) y + 4, xx, (int) (y + ydelta) - 4);
				g.drawLine(++xx, (int) y + 4, xx, (int) (y + ydelta) - 4);
				g.drawLine(++xx, (int) y + 4, xx, (int) (y + ydelta) - 4);
			}
			if ((style & STYLE_HLINE) == STYLE_HLINE) {
				int yy = (int) (y + ydelta / 2) - 1;
				g.drawLine((int) x + 4, yy, (int) (x + xdelta) - 4, yy);
				g.drawLine((int) x + 4, ++yy, (int) (x + xdelta) - 4, yy);
				g.drawLine((int) x + 4, ++yy, (int) (x + xdelta) - 4, yy);
			}
			if ((style & STYLE_DOTS) == STYLE_DOTS) {
				// The dot diameter is the smaller cell side minus 4.
				double delta = Math.min(xdelta, ydelta) - 4;
				g.fillOval((int) (x + xdelta / 2 - delta / 2), (int) (y + ydelta / 2 - delta / 2), (int) delta, (int) delta);
			}
		}
	}

	/**
	 * Updates a single pixel with new data. For performance reasons the pixel
	 * will be drawn directly with the graphics context.
	 */
	public final void updatePixel(final Graphics g, final int i, final int j) {
		if (style == STYLE_3D) {
			// The repaint of the 3D canvas is queued on the event thread.
			EventQueue.invokeLater(new Runnable() {

				@Override
				public void run() {
					canvas_3d.repaint();
				}
			});
		}
		else {
			double xdelta = (double) (this.getWidth() - border * 2) / surf.getWidth();
			double ydelta = (double) (this.getHeight() - border * 2) / surf.getHeight();
			// Grid lines and per-cell drawing are used only when cells are at least 8 pixels each
			// way. For example, 380 px for 32 columns gives 11.875 px cells and a grid.
			final int linew = ((xdelta < 8) || (ydelta < 8)) ? 0 : 1;

			double x = border + xdelta * i;
			double y = border + ydelta * j;
			updatePixel(g, i, j, x, y, linew, xdelta, ydelta);
		}
	}

	public final void paint(Graphics g, boolean drawgrid, boolean drawpixels) {
		if (style == STYLE_3D) {
			paint(g); // 3D rendering
			return;
		}
		if (g == null) return;
		// The background is cleared only for a full repaint; a pixels-only repaint draws over what
		// is already there.
		if (drawgrid && drawpixels) {
			g.setColor(background);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
		}

		if (surf != null) {

			double xdelta = (double) (this.getWidth() - border * 2) / surf.getWidth();
			double ydelta = (double) (this.getHeight() - border * 2) / surf.getHeight();
			final int linew = ((xdelta < 8) || (ydelta < 8)) ? 0 : 1;

			if (linew == 1 && drawgrid) {
				g.setColor(linecolor);
				// first, draw the vertical lines
				double x = border;
				for (int i = 0; i < surf.getWidth(); i++, x += xdelta)
					g.drawLine((int) x, 0, (int) x, this.getHeight());
				double y = border;
				for (int j = 0; j < surf.getHeight(); j++, y += ydelta)
					g.drawLine(0, (int) y, this.getWidth(), (int) y);
			}

			if (linew == 1 && drawpixels) {
				// draw every pixel
				double x = border;
				for (int i = 0; i < surf.getWidth(); i++, x += xdelta) {
					double y = border;
					for (int j = 0; j < surf.getHeight(); j++, y += ydelta) {
						updatePixel(g, i, j, x, y, linew, xdelta, ydelta);
					}
				}
			}
			else if (drawpixels) {
				// Small cells are drawn by scaling a single image. TYPE_INT_RGB ignores the top
				// byte of each pixel.
				BufferedImage bi = new BufferedImage(surf.getWidth(), surf.getHeight(), BufferedImage.TYPE_INT_RGB);
				for (int j = 0; j < surf.getHeight(); j++)
					for (int i = 0; i < surf.getWidth(); i++)
						bi.setRGB(i, j, surf.getPixel(i, j));
				g.drawImage(bi, border, border, this.getWidth() - border * 2, this.getHeight() - border * 2, null);
			}
		}
		if (marker != null) {
			g.setColor(marker);
			g.fillOval(1, 1, 4, 4);
		}

	}

	/**
	 * Sets the surface which will be rendered by this component
	 */
	public final void setSurface(Surface surf) {
		this.surf = surf;

		// Redraws the pixels only, without clearing the background or drawing the grid.
		paint(false, true);
	}

	/**
	 * Calculates a mousepoint to a point in the matrix.
	 * 
	 * @param onscreen coords relative to upper left corner of this component
	 * @return Point relative to upper left corner of the matrix
	 */
	final public Point screenToMatrix(Point onscreen) {
		// Returns (-1,-1) when there is no surface or when the 3D pick finds nothing.
		int x = -1, y = -1;
		if (surf != null) {
			if (style == STYLE_3D) {
				try {
					// pick returns the cell index plus one, or 0 for no hit. The index holds x
					// below 65536 and y above, so 65542 gives x=5, y=1.
					int result = (Integer) pickmethod.invoke(canvas_3d, onscreen.x, onscreen.y);
					if (result > 0) {
						result--;
						x = result % 65536;
						y = result / 65536;
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			else {
				x = ((onscreen.x - border) * surf.getWidth()) / (getWidth() - border * 2);
				y = ((onscreen.y - border) * surf.getHeight()) / (getHeight() - border * 2);
			}
		}
		return new Point(x, y);
	}

	/**
	 * Maps coordinates from the matrix to coordinates on the screen.
	 * 
	 * @param x
	 */
	final public int matrixToScreenX(int x) {
		// maps to the center of the matrix pixel
		return (int) (border + ((x + .5) * (getWidth() - border * 2)) / surf.getWidth());
	}

	/**
	 * Maps coordinates from the matrix to coordinates on the screen.
	 * 
	 * @param y
	 */
	final public int matrixToScreenY(int y) {
		// maps to the center of the matrix pixel
		return (int) (border + ((y + .5) * (getHeight() - border * 2)) / surf.getHeight());
	}

}
