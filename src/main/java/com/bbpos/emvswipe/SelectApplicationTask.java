package com.bbpos.emvswipe;

/**
 * Task responsible for sending the Select Application command to the device.
 * 
 */
final class SelectApplicationTask implements Runnable {

    private EmvSwipeDriver controller;

    // Index of the application to select, zero-based
    private final int index;

    SelectApplicationTask(EmvSwipeDriver controller, int index) {
    	
    	this.controller = controller;
        this.index = index;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
			controller.emvController.setTimeout(index);
		}
		else {
        
			byte[] data = new byte[1];
			// The device numbers applications from 1, so the zero-based index is shifted. For
			// example, index 0 is sent as 1. An index of 255 or more wraps around in the byte
			// cast.
			data[0] = (byte)(index + 1);
	
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 6, data))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
    }
}
