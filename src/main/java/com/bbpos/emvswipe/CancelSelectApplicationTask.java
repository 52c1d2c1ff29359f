package com.bbpos.emvswipe;

/**
 * Task responsible for sending the Cancel Select Application command to the device.
 * 
 */
final class CancelSelectApplicationTask implements Runnable {

	private EmvSwipeDriver controller;

	CancelSelectApplicationTask(EmvSwipeDriver controller) {

		this.controller = controller;
	}

	@Override
	public final void run() {
		if (!this.controller.requestFirmwareVersion()) {
			return;
		}

		// In USB mode the cancel is stopCommand on emvController, and no zero byte is sent.
		if (controller.usbMode) {
			controller.emvController.stopCommand();
		} else {

			boolean sendCommandStatus;

			// Command 6 is shared with application selection. A zero byte is not a valid selection
			// because selection sends index+1, so the zero cancels the selection.
			byte[] data = new byte[1]; // a single zero byte
			sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 6, data));
			// A refused send is reported as DEVICE_BUSY with an empty message.
			if (!sendCommandStatus) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
