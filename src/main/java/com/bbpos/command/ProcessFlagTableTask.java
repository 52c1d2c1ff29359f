/*
 * Defers a call to the controller's listener: when run executes, the captured boolean and
 * Hashtable reach onReturnEncryptDataResult unchanged.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class ProcessFlagTableTask implements Runnable {
	private BBDeviceController owner;
	private final boolean flag;
	private final Hashtable table;

	ProcessFlagTableTask(BBDeviceController owner, boolean flag, Hashtable table) {
		this.owner = owner;
		this.flag = flag;
		this.table = table;
	}

	@Override
	public final void run() {
		owner.listener.onReturnEncryptDataResult(this.flag, this.table);
	}
}
