/*
 * Runnable that, when run, reports a PIN entry outcome to the owner's listener, passing the stored
 * PinEntryResult and its table unchanged in that order.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.PinEntryResult;

import java.util.Hashtable;

final class SendTableKindTask implements Runnable {
	private BBDeviceController owner;
	private final PinEntryResult kind;
	private final Hashtable table;

	SendTableKindTask(BBDeviceController owner, PinEntryResult kind, Hashtable table) {
		this.owner = owner;
		this.kind = kind;
		this.table = table;
	}

	@Override
	public final void run() {
		owner.listener.onReturnPinEntryResult(this.kind, this.table);
	}
}
