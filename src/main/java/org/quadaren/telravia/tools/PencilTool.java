/*
 * Plots one pixel in the held button's colour into main.current and main.designer at each press
 * and move, repainting only that cell; release just ends the stroke.
 */
package org.quadaren.telravia.tools;

import org.quadaren.telravia.Main;

public class PencilTool implements Tool {
	Main main;

	public PencilTool(Main main) {
		this.main = main;
	}
	
	/**
	 * lastbtn is 0 when no button is held, which turns moves into no-ops.
	 */
	int lastbtn;

	public void mouseDown(int mtx_x, int mtx_y, int button) {
		lastbtn = button;
		mouseMove(mtx_x, mtx_y);
	}

	public void mouseUp(int mtx_x, int mtx_y, int button) {
		lastbtn = 0;
	}

	public void mouseMove(int mtx_x, int mtx_y) {
		if(lastbtn == 0) return; // MOUSE IS NOT DOWN
		
		main.current.setPixel(mtx_x, mtx_y, main.mtx_color[lastbtn]);
		main.designer.setPixel(mtx_x, mtx_y, main.mtx_color[lastbtn]);

		main.updateoutput();

		main.dirty = true;
		main.repaintbar = true;

		main.currentimg.updatePixel(main.currentimg.getGraphics(), mtx_x, mtx_y);

		if(main.currentctl != null)
			main.currentctl.flush();
	}
}
