/*
 * Draws a straight line from the press point to the pointer, previewing it on main.designer while
 * dragging and committing it to main.current and main.designer on release.
 */
package org.quadaren.telravia.tools;

import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.Main;

public class LineTool implements Tool {
	Main main;
	
	public LineTool(Main main) {
		this.main = main;
	}
	
	/**
	 * Halves the step until each component is at most 0.49, so each step reaches at most the next
	 * pixel. It then walks from the start, truncating to ints, until the end pixel is plotted.
	 * From (0,0) to (3,1) the step becomes 0.375 by 0.125.
	 */
	private void line(Surface surf, int x1, int y1, int x2, int y2, int color) {
		double xd, yd;
		xd = x2 - x1; yd = y2 - y1;
		
		while(Math.abs(xd) > 0.49 || Math.abs(yd) > 0.49) {
			xd /= 2; yd /= 2;
		}
		
		double x = x1;
		double y = y1;
		
		int ix, iy;
		
		while(true) {
			ix = (int)x;
			iy = (int)y;
			
			surf.setPixel(ix, iy, color);
			
			if(ix == x2 && iy == y2) break;
			
			x += xd; y += yd;
		}
	}
	
	int lastbtn, clickx, clicky;
	
	public void mouseDown(int mtx_x, int mtx_y, int button) {
		lastbtn = button;
		clickx = mtx_x;
		clicky = mtx_y;
		
		mouseMove(mtx_x, mtx_y);
	}
	
	public void mouseUp(int mtx_x, int mtx_y, int button) {
		line(main.current, clickx, clicky, mtx_x, mtx_y, main.mtx_color[lastbtn]);
		line(main.designer, clickx, clicky, mtx_x, mtx_y, main.mtx_color[lastbtn]);
		
		main.currentimg.paint(false, true);
		
		main.updateoutput();
		
		main.repaintbar = true;
		main.dirty = true;
		lastbtn = 0;
		
		if(main.currentctl != null) main.currentctl.flush();
	}
	
	public void mouseMove(int mtx_x, int mtx_y) {
		if(lastbtn == 0) return; // MOUSE IS NOT DOWN
		
		main.designer.draw(0, 0, main.current);
		line(main.designer, clickx, clicky, mtx_x, mtx_y, main.mtx_color[lastbtn]);
		
		main.currentimg.paint(false, true);
		main.updateoutput();
		if(main.currentctl != null) main.currentctl.flush();
	}
}
