package com.bbpos.bluetooth;

/**
 * The start mode option
 *
 */
public enum StartMode {
	/**
	 * Normal start.
	 */
	START,
	/**
	 * Start with force online.
	 */
	START_WITH_FORCE_ONLINE,
}
