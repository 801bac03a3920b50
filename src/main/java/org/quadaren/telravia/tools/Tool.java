package org.quadaren.telravia.tools;

/**
 * Receives pointer events in matrix coordinates; button selects a colour slot.
 */
public interface Tool {
	public void mouseDown(int mtx_x, int mtx_y, int button);
	public void mouseUp(int mtx_x, int mtx_y, int button);
	public void mouseMove(int mtx_x, int mtx_y);
}
