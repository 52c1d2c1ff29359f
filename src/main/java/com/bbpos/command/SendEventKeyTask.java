/*
 * Pairs a CardCheckResult with a String and, when run executes, delivers both unchanged and in
 * that order to onReturnCheckCardEmvResult on the controller's current listener.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.CardCheckResult;

/**
 * Captures a CardCheckResult and a String, forwarded together to listener.sendEventKey.
 */
final class SendEventKeyTask implements Runnable {
	private BBDeviceController owner;
	private final CardCheckResult kind;
	private final String key;

	SendEventKeyTask(BBDeviceController owner, CardCheckResult kind, String key) {
		this.owner = owner;
		this.kind = kind;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onReturnCheckCardEmvResult(this.kind, this.key);
	}
}
