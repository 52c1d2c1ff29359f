/*
 * Calls deviceListener.onStopText, with no arguments, when the task runs.
 */
package com.bbpos.task;

final class TextStopTask implements Runnable {
	private String text;
	
	TextStopTask(final EmvSwipeController2 controller, final String text) {
		this.text = text;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onStopText();
	}
}
