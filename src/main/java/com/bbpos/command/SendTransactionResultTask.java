/*
 * Captures a TransactionResult and, when run, forwards it unchanged to onReturnTransactionResult
 * on the controller's listener, which is read from the controller at run time.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.TransactionResult;

/**
 * Runnable that forwards one captured TransactionResult to listener.sendTransactionResult.
 */
final class SendTransactionResultTask implements Runnable {
	private BBDeviceController owner;
	private final TransactionResult kind;

	SendTransactionResultTask(BBDeviceController owner, TransactionResult kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void run() {
		owner.listener.onReturnTransactionResult(this.kind);
	}
}
