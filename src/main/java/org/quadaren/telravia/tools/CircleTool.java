/*
 * Draws an ellipse outline that fits the box dragged between the press point and the pointer. Each
 * move copies main.current into a scratch surface and traces the outline there as a preview.
 * Release traces it into main.current and main.designer and marks the image dirty.
 */
package org.quadaren.telravia.tools;

import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.Main;

public class CircleTool implements Tool {
	Main main;
	
	public CircleTool(Main main) {
		this.main = main;
	}
	
	/**
	 * lastbtn holds the pressed button and indexes main.mtx_color; 0 means no drag is in progress,
	 * which mouseMove checks.
	 */
	int lastbtn, clickx, clicky;
	
	/**
	 * Calling mouseMove here shows a preview before the pointer has moved at all.
	 */
	public void mouseDown(int mtx_x, int mtx_y, int button) {
		lastbtn = button;
		clickx = mtx_x;
		clicky = mtx_y;
		
		mouseMove(mtx_x, mtx_y);
	}
	
	/**
	 * Samples the ellipse by angle and plots each rounded point, with a smaller angle step for
	 * larger radii so the outline stays connected; a zero width or height draws nothing.
	 */
	public void circle(Surface surf, int xi, int yi, int wi, int hi, int color) {
		if(wi == 0 || hi == 0) return;
		
		if(wi < 0) {
			xi += wi;
			wi = -wi;
		}
		
		if(hi < 0) {
			yi += hi;
			hi = -hi;
		}
		
		// The box includes its far edges, so the outline runs from xi to xi+wi-1.
		double rx = (double)(wi - 1) / 2;
		double ry = (double)(hi - 1) / 2;
		double x = (double)xi + rx;
		double y = (double)yi + ry;
		
		double delta = 0.31830989161357204 / Math.max(rx, ry), angle;
		int tx, ty;
		xi = -1; // nothing is plotted yet, so a 1 by 1 box still gets its pixel
		
		for(angle = 0; angle <= 6.2831852; angle += delta) {
			tx = (int)Math.round(x + Math.sin(angle) * rx);
			ty = (int)Math.round(y + Math.cos(angle) * ry);
			
			// Consecutive samples often round to the same pixel, so only a change of position is
			// plotted.
			if(tx != xi || ty != yi) {
				surf.setPixel(tx, ty, color);
				
				xi = tx;
				yi = ty;
			}
		}
	}
	
	public void mouseUp(int mtx_x, int mtx_y, int button) {
		// Dragging from x 5 back to x 2 gives x 2 and w 4, the same box the preview used.
		int x = Math.min(clickx, mtx_x), y = Math.min(clicky, mtx_y), w = Math.abs(mtx_x - clickx) + 1, h = Math.abs(mtx_y - clicky) + 1;
		circle(main.current, x, y, w, h, main.mtx_color[lastbtn]);
		circle(main.designer, x, y, w, h, main.mtx_color[lastbtn]);
		
		main.currentimg.paint(false, true);
		main.updateoutput();
		
		main.repaintbar = true;
		main.dirty = true;
		lastbtn = 0;
		
		if(main.currentctl != null) main.currentctl.flush();
	}
	
	public void mouseMove(int mtx_x, int mtx_y) {
		if(lastbtn == 0) return; // MOUSE IS NOT DOWN
		int x = Math.min(clickx, mtx_x), y = Math.min(clicky, mtx_y), w = Math.abs(mtx_x - clickx) + 1, h = Math.abs(mtx_y - clicky) + 1;
		
		if(main.currentctl == null) {
			main.designer.draw(0, 0, main.current);
			
			circle(main.designer, x, y, w, h, main.mtx_color[lastbtn]);
		} else {
			main.currentctl.getBackBuffer().draw(0, 0, main.current);
			circle(main.currentctl.getBackBuffer(), x, y, w, h, main.mtx_color[lastbtn]);
			
			main.currentctl.flip();
		}
		
		main.currentimg.paint(false, true);
		main.updateoutput();
	}
}
