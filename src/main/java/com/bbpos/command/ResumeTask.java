/*
 * Reports an ICC card-check result to the controller's listener when run, passing
 * CardCheckResult.ICC with a new, empty Hashtable on each run.
 */
package com.bbpos.command;

import java.util.Hashtable;
import com.bbpos.command.BBDeviceController.CardCheckResult;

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
