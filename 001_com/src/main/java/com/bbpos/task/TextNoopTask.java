/*
 * Keeps the string given at construction, and running it does nothing.
 */
package com.bbpos.task;

final class TextNoopTask implements Runnable {
	private String text;
	
	TextNoopTask(final EmvSwipeController2 controller, final String text) {
		this.text = text;
	}
	
	public final void run() {
		// nothing to do
	}
}
