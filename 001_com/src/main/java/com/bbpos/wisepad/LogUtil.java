package com.bbpos.wisepad;

/**
 * Logging hooks; both methods are no-ops.
 */
final class LogUtil {
	private static boolean enabled = false;
	protected static final byte[] tagBytes = {117, -124, 124, -120};
	
	/**
	 * Empty, so calling it has no effect.
	 */
	public static void init() {

	}

	/**
	 * Empty; the message is dropped.
	 */
	protected static void log(String message) {

	}
}
