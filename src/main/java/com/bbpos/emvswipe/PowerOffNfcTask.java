package com.bbpos.emvswipe;

/**
 * Task responsible for sending the Cancel Online Process command
 * to the device.
 * 
 */
final class PowerOffNfcTask implements Runnable {

	private EmvSwipeDriver controller;
	
    PowerOffNfcTask(EmvSwipeDriver controller) {
    	
    	this.controller = controller;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
			// The power-off is sent only on the non-USB path. In USB mode it reports
			// CMD_NOT_AVAILABLE.
			controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
		else {
        
			controller.responseHandler.reset();
	           
			// Command 56 carries only the prefix byte. A refused send is reported as DEVICE_BUSY.
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 56, new byte[] { Constants.COMMAND_PREFIX }))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
    }
}
