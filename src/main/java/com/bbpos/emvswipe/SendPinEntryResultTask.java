package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Task responsible for sending a string of decimal digits to the device,
 * one byte per digit.
 * 
 */
final class SendPinEntryResultTask implements Runnable {

	private EmvSwipeDriver controller;

	// digits to be sent
	private final String digits;

	SendPinEntryResultTask(EmvSwipeDriver controller, String digits) {

		this.controller = controller;
		this.digits = digits;
	}

	@Override
	public final void run() {
		if (!this.controller.requestFirmwareVersion()) {
			return;
		}

		// Over USB the digit string goes unchanged to the facade.
		if (controller.usbMode) {
			controller.emvController.startStringCommand(digits);
			return;
		}

		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Each character becomes one byte holding its digit value, so "42" is sent as 0x04 0x02.
		// Any non-digit makes parseInt throw.
		for (int i = 0; i < digits.length(); i++) {
			stream.write(Integer.parseInt(digits.substring(i, i + 1)));
		}

		boolean sendCommandStatus;
		// An empty string sends an empty payload with command 10.
		sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
				(byte) 10, stream
						.toByteArray()));
		if (!sendCommandStatus) {
			controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
