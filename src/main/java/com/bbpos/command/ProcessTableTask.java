/*
 * Runnable that, when run, hands the stored table to the owner's listener as the result of PIN
 * encryption.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class ProcessTableTask implements Runnable {
	private BBDeviceController owner;
	private final Hashtable table;

	ProcessTableTask(BBDeviceController owner, Hashtable table) {
		this.owner = owner;
		this.table = table;
	}

	@Override
	public final void run() {
		owner.listener.onReturnEncryptPinResult(this.table);
	}
}
