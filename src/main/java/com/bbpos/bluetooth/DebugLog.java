package com.bbpos.bluetooth;

final class DebugLog {
	/**
	 * Neither flag is read by any method in this class, so setting them has no effect.
	 */
	private static boolean debugEnabled = false;
	private static boolean traceEnabled = false;
	
	protected static final byte[] seed = new byte[]{ 117, -124, 124, -120 };
	
	// Logging is disabled in this build; these methods do nothing.
	protected static void setUp() {};
	/**
	 * Messages are discarded here, so callers must not expect any output.
	 */
	protected static void log(String message) {};
	protected static void warn(String message) {};
}
