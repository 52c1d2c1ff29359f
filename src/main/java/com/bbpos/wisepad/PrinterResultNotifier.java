/*
 * Holds a single PrinterResult and delivers it through the static listener's onReturnPrinterResult
 * callback when the Runnable runs.
 */
package com.bbpos.wisepad;

final class PrinterResultNotifier
implements Runnable
{
	private final WisePadController.PrinterResult result;

	PrinterResultNotifier(WisePadController controller, WisePadController.PrinterResult result) {
		this.result = result;
	}

	public final void run() {
		WisePadController.listener.onReturnPrinterResult(this.result);
	}
}
