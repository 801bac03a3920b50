/*
 * Stamps main.clipboard into main.current with its top-left corner at the pressed point. Every
 * move, whether a button is held or not, redraws main.designer from main.current with the
 * clipboard at the pointer as a preview.
 */
package org.quadaren.telravia.tools;

import org.quadaren.telravia.Main;

public class PlaceTool implements Tool {
	Main main;
	
	public PlaceTool(Main main) {
		this.main = main;
	}

	public void mouseDown(int mtx_x, int mtx_y, int button) {
		main.current.draw(mtx_x, mtx_y, main.clipboard);
		main.dirty = true;
		main.repaintbar = true;

		main.currentimg.updatePixel(main.currentimg.getGraphics(), mtx_x,
				mtx_y);

		if(main.currentctl != null)
			main.currentctl.flush();
		
		main.updateoutput();
	}

	public void mouseUp(int mtx_x, int mtx_y, int button) {
		main.updateoutput();
	}

	public void mouseMove(int mtx_x, int mtx_y) {
		main.designer.draw(0, 0, main.current);
		main.designer.draw(mtx_x, mtx_y, main.clipboard);

		main.currentimg.paint(false, true);

		main.updateoutput();
	}
}
