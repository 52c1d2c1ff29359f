/*
 * Runnable that, when run, passes the stored table unchanged to the owner's listener through
 * onReturnViposBatchApduResult.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class ProcessTableThirdTask implements Runnable {
	private BBDeviceController owner;
	private final Hashtable table;

	ProcessTableThirdTask(BBDeviceController owner, Hashtable table) {
		this.owner = owner;
		this.table = table;
	}

	@Override
	public final void run() {
		owner.listener.onReturnViposBatchApduResult(this.table);
	}
}
