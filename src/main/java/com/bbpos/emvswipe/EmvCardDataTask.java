package com.bbpos.emvswipe;

/**
 * Task responsible for sending the set legacy card data enable command to the device.
 * 
 */
final class EmvCardDataTask implements Runnable {

    private EmvSwipeDriver controller;

    EmvCardDataTask(EmvSwipeDriver controller) {
    	
    	this.controller = controller;
    }

    @Override
    public final void run() {
        // May block on the lock until the reader answers the version request, so this must run off
        // the main thread.
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
			// In USB mode only cancelPinEntry() is called on the device controller, and
			// useLegacyCardData keeps its value.
			controller.emvController.cancelPinEntry();
		}
		else {
        
			controller.responseHandler.reset();
	
			byte[] data = new byte[1];
			// This sends the same command 44 with the same payload as EmvCardNumberTask.
			// The two tasks differ only in the local flag they set.
			data[0] = Constants.COMMAND_PREFIX;
	
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 44, data))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			} else {
				// The local flag changes only when the send succeeds.
				controller.useLegacyCardData = false;
			}
		}
    }
}
