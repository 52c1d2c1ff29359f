/*
 * Stateless Runnable that calls onPrinterOperationEnd on the static listener when run.
 */
package com.bbpos.wisepad;

final class PrinterOperationEndNotifier
implements Runnable
{
	PrinterOperationEndNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onPrinterOperationEnd();
	}
}
