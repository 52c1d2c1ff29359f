/*
 * Runnable whose run does nothing; its constructor ignores the owner passed in.
 */
package com.bbpos.command;

final class NoOpTask implements Runnable {
	NoOpTask(BBDeviceController owner) {}

	@Override
	public final void run() {
	}
}
