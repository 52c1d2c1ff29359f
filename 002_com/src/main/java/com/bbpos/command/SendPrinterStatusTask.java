package com.bbpos.command;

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
		owner.listener.sendPrinterStatus(status);
	}
}
