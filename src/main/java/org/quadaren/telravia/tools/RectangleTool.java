/*
 * Draws a rectangle outline between the press point and the pointer. Each move previews it on
 * main.designer, or on the current control's back buffer followed by flip, starting from a fresh
 * copy of main.current. Release draws the outline into main.current and main.designer.
 */
package org.quadaren.telravia.tools;

import org.quadaren.telravia.Main;

public class RectangleTool implements Tool {
	Main main;

	public RectangleTool(Main main) {
		this.main = main;
	}

	int lastbtn, clickx, clicky;

	/**
	 * Calling mouseMove here shows a one-pixel preview before any movement.
	 */
	public void mouseDown(int mtx_x, int mtx_y, int button) {
		lastbtn = button;
		clickx = mtx_x;
		clicky = mtx_y;

		mouseMove(mtx_x, mtx_y);
	}

	public void mouseUp(int mtx_x, int mtx_y, int button) {
		// The box runs from the pressed corner to this one, both part of the outline.
		int x = Math.min(clickx, mtx_x), y = Math.min(clicky, mtx_y), w = Math.abs(mtx_x - clickx) + 1, h = Math.abs(mtx_y - clicky) + 1;
		main.current.rect(x, y, w, h, main.mtx_color[lastbtn]);
		main.designer.rect(x, y, w, h, main.mtx_color[lastbtn]);

		main.currentimg.paint(false, true);

		main.updateoutput();

		main.repaintbar = true;
		main.dirty = true;
		// Resetting lastbtn makes later moves without a press do nothing.
		lastbtn = 0;

		if(main.currentctl != null)
			main.currentctl.flush();
	}

	public void mouseMove(int mtx_x, int mtx_y) {
		if(lastbtn == 0)
			return; // MOUSE IS NOT DOWN
		// Press at (4,6) with the pointer at (1,6) gives x 1, w 4, h 1.
		int x = Math.min(clickx, mtx_x), y = Math.min(clicky, mtx_y), w = Math.abs(mtx_x - clickx) + 1, h = Math.abs(mtx_y - clicky) + 1;

		if(main.currentctl == null) {
			main.designer.draw(0, 0, main.current);

			main.designer.rect(x, y, w, h, main.mtx_color[lastbtn]);
		} else {
			main.currentctl.getBackBuffer().draw(0, 0, main.current);

			main.currentctl.getBackBuffer().rect(x, y, w, h, main.mtx_color[lastbtn]);

			main.currentctl.flip();
		}

		main.currentimg.paint(false, true);
		main.updateoutput();
	}
}
