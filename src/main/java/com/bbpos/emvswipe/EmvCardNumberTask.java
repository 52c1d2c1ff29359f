/*
 * Runs on a worker thread started by getEmvCardNumber, after its connection checks. If no firmware
 * version can be obtained it stops silently. USB mode hands the request to the device controller.
 * Otherwise it sends command 44, and once that is queued it routes later card-data results to the
 * card-number-from-result callback.
 */
package com.bbpos.emvswipe;

/**
 * Task responsible for sending the set legacy card data enable command to the device.
 * 
 */
final class EmvCardNumberTask implements Runnable {

    private EmvSwipeDriver controller;

    EmvCardNumberTask(EmvSwipeDriver controller) {
    	
    	this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
			controller.emvController.powerOn();
		}
		else {
        
			controller.responseHandler.reset();
	
			byte[] data = new byte[1];
			data[0] = Constants.COMMAND_PREFIX;
	
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 44, data))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			} else {
				controller.useLegacyCardData = true;
			}
		}
    }
}
