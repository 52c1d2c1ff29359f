/*
 * Runnable that hands the stored table to the owner's listener as TLV data; ProcessTableAltTask
 * makes the same call.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class NotifyTableTask implements Runnable {
	private BBDeviceController owner;
	private final Hashtable table;

	NotifyTableTask(BBDeviceController owner, Hashtable table) {
		this.owner = owner;
		this.table = table;
	}

	@Override
	public final void run() {
		owner.listener.onReturnTlvData(this.table);
	}
}
