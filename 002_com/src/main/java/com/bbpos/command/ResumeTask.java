package com.bbpos.command;

/**
 * Runnable with no payload; run only calls listener.resume.
 */
final class ResumeTask implements Runnable {
	private BBDeviceController owner;

	ResumeTask(BBDeviceController owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.listener.onReturnCheckCardResult(CardCheckResult.ICC, new Hashtable());
	}
}
