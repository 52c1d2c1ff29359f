package com.bbpos.wisepad;

/**
 * Debug log of the controller, off until WisePadController.setDebugLogEnabled(true).
 */
final class LogUtil {
	static boolean enabled = false;
	protected static final byte[] tagBytes = {117, -124, 124, -120};
	
	/**
	 * Empty, so calling it has no effect.
	 */
	public static void init() {

	}

	/**
	 * Writes the message to the Android log while the debug log is enabled.
	 */
	protected static void log(String message) {
		if (enabled) {
			android.util.Log.d("WisePadController", message);
		}

	}
}
