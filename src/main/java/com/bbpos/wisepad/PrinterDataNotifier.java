/*
 * Passes the stored copy count and finished flag, in that order, to the static listener's
 * onRequestPrinterData callback when run.
 */
package com.bbpos.wisepad;

final class PrinterDataNotifier
implements Runnable
{
	private final int copies;
	private final boolean finished;

	PrinterDataNotifier(WisePadController controller, int copies, boolean finished) {
		this.copies = copies;
		this.finished = finished;
	}

	public final void run() {
		WisePadController.listener.onRequestPrinterData(this.copies, this.finished);
	}
}
