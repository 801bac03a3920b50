/*
 * While a button is held, each press or move copies the pixel of main.current under the pointer
 * into that button's slot of main.mtx_color.
 */
package org.quadaren.telravia.tools;

import org.quadaren.telravia.Main;

public class PipetteTool implements Tool {
	Main main;

	public PipetteTool(Main main) {
		this.main = main;
	}
	
	int lastbtn;

	public void mouseDown(int mtx_x, int mtx_y, int button) {
		lastbtn = button;
		mouseMove(mtx_x, mtx_y);
	}

	public void mouseUp(int mtx_x, int mtx_y, int button) {
		lastbtn = 0;
	}

	public void mouseMove(int mtx_x, int mtx_y) {
		if(lastbtn != 0)
			main.mtx_color[lastbtn] = main.current.getPixel(mtx_x, mtx_y);
	}
}
