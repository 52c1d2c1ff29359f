/*
 * Declares static logging hooks with empty bodies, a debug flag, a text buffer and a four-byte
 * table.
 */
package com.bbpos.task;

final class DebugLog {
	private static boolean debugEnabled = false;
	private static String logBuffer = "";
	
	protected static void log(String msg) {
	}

	protected static void clearLog() {
	}
	
	protected static final byte[] keyBytes = {(byte)0xb7,(byte)0x9b,(byte)0x9d,(byte)0x49};
}
