package com.bbpos.emvswipe;

/**
 * Task responsible for sending the Abort Transaction command to the device.
 * 
 */
final class KsnTask implements Runnable {

	private EmvSwipeDriver controller;
	
	KsnTask(EmvSwipeDriver controller) {
		
		this.controller = controller;
	}

	@Override
	public final void run() {
		if (!this.controller.requestFirmwareVersion()) {
			return;
		}
		
		// USB mode calls stopKeyEntry and sends no command 42.
		if (controller.usbMode) {
			controller.emvController.stopKeyEntry();
		}
		else {
        
			controller.responseHandler.reset();
	
			byte[] data = new byte[1];
			data[0] = Constants.COMMAND_PREFIX;
	
			// On the non-USB path the KSN request is the prefix byte alone, sent with command 42.
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 42, data))) {
				// A refused send becomes DEVICE_BUSY. A failed firmware check above returns
				// without any error.
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}
}
