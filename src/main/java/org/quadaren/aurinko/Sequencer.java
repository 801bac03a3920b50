package org.quadaren.aurinko;

/**
 * Allows a player to interact with the sequencer.
 *
 */
public interface Sequencer {

	/**
	 * Tells the sequencer to sleep for the specified number of milliseconds.
	 *
	 * @param millis number of milliseconds to sleep
	 */
	void seqSleep(long millis);

	/**
	 * Marks a position in the stream.
	 *
	 */
	void seqMark();
}
