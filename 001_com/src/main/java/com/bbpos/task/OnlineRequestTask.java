/*
 * Logs the text through DebugLog, then passes the same text to deviceListener.onRequestOnline.
 */
package com.bbpos.task;

final class OnlineRequestTask implements Runnable {
	private String text;
	
	OnlineRequestTask(EmvSwipeController2 ctrl, String value) {
		text = value;
	}
	
	public final void run() {
		DebugLog.log("onRequestOnlineProcess: " + text);
		EmvSwipeController2.deviceListener.onRequestOnline(text);
	}
}
