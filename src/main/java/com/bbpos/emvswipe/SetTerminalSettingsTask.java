/*
 * Sends a terminal setting string to the reader once the firmware version request succeeds. Over
 * USB the text goes to the facade unchanged. Over audio it is decoded from hex, placed after
 * Constants.COMMAND_PREFIX and sent as command 70.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SetTerminalSettingsTask implements Runnable {

	private EmvSwipeDriver controller;
	
    private final String message;

    SetTerminalSettingsTask(EmvSwipeDriver controller, String message) {
    	
    	this.controller = controller;
        this.message = message;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
		if (controller.usbMode) {
			controller.emvController.sendCommandText(message);
		}
		else {
        
			byte[] msgBytes = HexUtil.hexToBytes(message);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(Constants.COMMAND_PREFIX);
			stream.write(msgBytes, 0, msgBytes.length);
	
			controller.responseHandler.reset();
			// A false return from sendCommand is raised as DEVICE_BUSY, and nothing is retried.
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 70, stream.toByteArray()))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
    }
}
