package org.quadaren.telravia.frames;

import java.awt.Component;
import java.io.Serializable;

import org.quadaren.aurinko.MatrixController;
import org.quadaren.aurinko.Sequencer;
import org.quadaren.aurinko.Surface;

/**
 * A timed sequence that can be edited, shown on a timeline and played. Extends Serializable, so an
 * implementation's fields must be serializable too for default serialization to work.
 */
public interface Frames extends Serializable {
	/**
	 * Get the duration this sequence would ideally take to play.
	 * @return duration
	 */
	public int getDuration();
	
	/**
	 * Get a component, to use to design the sequence.
	 * @return a component, or null if the sequence isn't editable.
	 */
	public Component getDesigner();
	
	/**
	 * Get a component to use on a timeline.
	 * @param selected if the button is selected
	 * @param loop if the timeline is looping
	 * @return a component for the timeline
	 */
	public Component getTimelineButton(boolean selected, boolean loop);

	
	/**
	 * Play this timeline on a MatrixController with a Sequencer.
	 * The sequencer should be slept at the appropriate facilities within the playback.
	 * @param ctrl the MatrixController to use, or null.
	 * @param surf the Surface to use, or null. If no controller, this isn't null.
	 * @param seq the Sequencer to use.
	 * @param onupdate run once the frame has been shown, or null.
	 */
	public void play(MatrixController ctrl, Surface surf, Sequencer seq, Runnable onupdate);
}
