package com.zallatia.acom.io;

/**
 * What the link plays to the reader between tasks: a steady tone that powers it.
 */
public enum SavedState {
	/**
	 * 2000 Hz, the only state, and Link builds its tone from this frequency.
	 */
	T_2000Hz(2000);

	public final int frequency;

	SavedState(int frequency) {
		this.frequency = frequency;
	}
}
