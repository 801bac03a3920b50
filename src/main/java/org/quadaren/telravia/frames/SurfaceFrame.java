/*
 * Holds one still surface and a duration as a timeline frame: it has no designer, shows itself as
 * a thumbnail button, and on play draws its surface and then waits out the duration.
 */
package org.quadaren.telravia.frames;

import java.awt.Color;
import java.awt.Component;
import java.io.Serializable;

import org.quadaren.aurinko.MatrixController;
import org.quadaren.aurinko.Sequencer;
import org.quadaren.aurinko.Surface;
import org.quadaren.telravia.BlinkenImage;

public class SurfaceFrame implements Frames, Serializable {
	int duration;
	protected Surface surf;
	public static final long serialVersionUID = 746401003839279161L;
	
	public SurfaceFrame (Surface surf, int duration) {
		this.surf = surf;
		this.duration = duration;
	}
	
	public Surface getSurface() {
		return surf;
	}

	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}

	public Component getDesigner() {
		return null;
	}

	private static Color nonsel = new Color(255, 255, 172);
	
	/**
	 * A selected button gets a blue background and green line color, an unselected one a pale
	 * yellow background; a looping timeline passes red as the third BlinkenImage argument.
	 */
	public Component getTimelineButton(boolean selected, boolean isloop) {
		BlinkenImage img = new BlinkenImage(getSurface(), 10, isloop ? Color.RED : null);
		if (selected) {
			img.setBackground(Color.BLUE);
			img.setLinecolor(Color.GREEN);
		}
		else img.setBackground(nonsel);
		return img;
	}
	
	/**
	 * Without a controller, the caller's surface is drawn and onupdate runs before the sleep; with
	 * one, drawing goes to the back buffer, and flip and onupdate come only after the sleep.
	 */
	public void play(MatrixController ctrl, Surface surf, Sequencer seq, Runnable onupdate) {
		if (ctrl == null) {
			surf.draw(0, 0, this.surf);
			if (onupdate != null) onupdate.run();
			seq.seqSleep(duration);
		}
		else {			
			ctrl.getBackBuffer().draw(0, 0, this.surf);
			seq.seqSleep(duration);
			ctrl.flip();
			if (onupdate != null) onupdate.run();
		}
	}
}
