/*
 * Runnable that, when run, passes the stored flag and table unchanged to the owner's listener as
 * the result of a TLV update.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class SetFlagTableOtherTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;
	private final Hashtable table;

	SetFlagTableOtherTask(BBDeviceController owner, boolean flag, Hashtable table) {
		this.owner = owner;
		this.flag = flag;
		this.table = table;
	}

	@Override
	public final void run() {
		owner.listener.onReturnTlvUpdateResult(this.flag, this.table);
	}
}
