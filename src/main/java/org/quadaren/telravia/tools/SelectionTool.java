/*
 * Copies a dragged rectangle of main.current into a new main.clipboard surface, then switches to
 * the place tool so the copy can be stamped elsewhere. While dragging, the view is repainted and
 * an XOR outline of the box is drawn over it in screen coordinates.
 */
package org.quadaren.telravia.tools;

import java.awt.Color;
import java.awt.Graphics;

import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.Main;

public class SelectionTool implements Tool {
	Main main;
	
	public SelectionTool(Main main) {
		this.main = main;
	}
	
	int lastbtn, clickx, clicky;
	
	public void mouseDown(int mtx_x, int mtx_y, int button) {
		lastbtn = button;
		clickx = mtx_x;
		clicky = mtx_y;
		
		mouseMove(mtx_x, mtx_y);
	}
	
	public void mouseUp(int mtx_x, int mtx_y, int button) {
		int w = Math.abs(mtx_x - clickx) + 1;
		int h = Math.abs(mtx_y - clicky) + 1;
		
		// The clipboard spans both corners, so a click without a drag copies one pixel.
		main.clipboard = new Surface(w, h);
		main.clipboard.draw(0, 0, main.current, Math.min(clickx, mtx_x), Math.min(clicky, mtx_y), w, h);
		
		main.currentimg.paint(true, true);
		
		main.tbnPlace.setEnabled(true);
		main.tbnPlace.setSelected(true);
		main.setTool(main.placetool);
		
		lastbtn = 0;
	}
	
	public void mouseMove(int mtx_x, int mtx_y) {
		if(lastbtn == 0) return; // MOUSE IS NOT DOWN
		
		// Repainting first removes the previous XOR outline before the new one is drawn.
		main.currentimg.paint(true, true);
		
		int x1 = main.currentimg.matrixToScreenX(clickx);
		int y1 = main.currentimg.matrixToScreenY(clicky);
		int x2 = main.currentimg.matrixToScreenX(mtx_x);
		int y2 = main.currentimg.matrixToScreenY(mtx_y);
		
		Graphics g = main.currentimg.getGraphics();
		g.setXORMode(Color.WHITE);
		g.drawRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
		g.dispose();
	}
}
