/*
 * Runnable carrying a transaction result and its decoded data table, both passed unchanged to the
 * static listener's onReturnTransactionResult when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class TransactionResultNotifier implements Runnable {
	private final WisePadController.TransactionResult transactionResult;
	private final Hashtable decodeData;

	TransactionResultNotifier(WisePadController controller,
			WisePadController.TransactionResult transactionResult, Hashtable decodeData) {
		this.transactionResult = transactionResult;
		this.decodeData = decodeData;
	}

	public final void run() {
		WisePadController.listener.onReturnTransactionResult(transactionResult, decodeData);
	}
}
