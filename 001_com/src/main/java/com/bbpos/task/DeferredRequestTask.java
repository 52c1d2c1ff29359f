/*
 * Keeps a PowerResult, a string and an int from its constructor. Its run performs no action with
 * any of them.
 */
package com.bbpos.task;

import com.bbpos.task.DeviceEvents.PowerResult;

final class DeferredRequestTask implements Runnable {
	private PowerResult result;
	private String param1;
	private int param2;
	
	DeferredRequestTask(final EmvSwipeController2 controller, final PowerResult result, final String unused, final int code) {
		this.result = result;
		param1 = unused;
		param2 = code;
	}
	
	public final void run() {
		// nothing to do
	}
}
