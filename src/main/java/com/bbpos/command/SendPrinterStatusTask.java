/*
 * Holds a PrinterStatus and, when run, forwards it unchanged to onReturnPrinterStatus on the
 * listener the controller holds at that moment.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.PrinterStatus;

/**
 * Runnable that forwards one captured PrinterStatus to listener.sendPrinterStatus.
 */
final class SendPrinterStatusTask implements Runnable {
	private BBDeviceController owner;
	private final PrinterStatus status;

	SendPrinterStatusTask(BBDeviceController owner, PrinterStatus status) {
		this.owner = owner;
		this.status = status;
	}

	@Override
	public final void run() {
		owner.listener.onReturnPrinterStatus(this.status);
	}
}
