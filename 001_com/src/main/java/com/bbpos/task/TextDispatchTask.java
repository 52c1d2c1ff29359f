/*
 * Passes the stored string to deviceListener.onText when the task runs.
 */
package com.bbpos.task;

final class TextDispatchTask implements Runnable {
	private String text;
	
	TextDispatchTask(EmvSwipeController2 ctrl, String value) {
		text = value;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onText(text);
	}
}
