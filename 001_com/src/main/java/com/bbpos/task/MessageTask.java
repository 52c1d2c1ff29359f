/*
 * Passes the stored string to deviceListener.onMessage when the task runs.
 */
package com.bbpos.task;

final class MessageTask implements Runnable {
	private String text;
	
	MessageTask(EmvSwipeController2 ctrl, String value) {
		text = value;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onMessage(text);
	}
}
