package com.bbpos.emvswipe;

/**
 * Task responsible for sending the Cancel Pin Entry command to the device.
 * 
 */
final class CancelPinEntryTask implements Runnable {

	private EmvSwipeDriver controller;

	CancelPinEntryTask(EmvSwipeDriver controller) {

		this.controller = controller;
	}

	@Override
	public final void run() {
		if (!this.controller.requestFirmwareVersion()) {
			return;
		}

		if (controller.usbMode) {
			controller.emvController.cancelPinEntryCommand();
		} else {

			boolean sendCommandStatus;

			byte[] data = new byte[1];
			// This uses command 10, the same as SendPinEntryResultTask. The 0xff byte can never be a
			// single digit value, so it marks the cancel.
			data[0] = (byte) 0xff;
			sendCommandStatus = EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 10, data));
			if (!sendCommandStatus) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
