/*
 * Runnable that, when run, hands the stored table to the owner's listener as TLV data, as
 * NotifyTableTask does.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class ProcessTableAltTask implements Runnable {
	private BBDeviceController owner;
	private final Hashtable table;

	ProcessTableAltTask(BBDeviceController owner, Hashtable table) {
		this.owner = owner;
		this.table = table;
	}

	@Override
	public final void run() {
		owner.listener.onReturnTlvData(this.table);
	}
}
