/*
 * Sends a hex payload to the reader as command 54, led by COMMAND_PREFIX, once the firmware
 * version request succeeds; a failed request returns with no error. USB mode reports
 * CMD_NOT_AVAILABLE and sends nothing.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Task responsible for sending a hex-encoded payload
 * to the device.
 * 
 */
final class PowerOnNfcTask implements Runnable {

	private EmvSwipeDriver controller;
	
	// Payload string, encoded in hex
    private final String data;

    PowerOnNfcTask(EmvSwipeDriver controller, String data) {
    	
    	this.controller = controller;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
			controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
		else {
        
			controller.responseHandler.reset();
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        // The prefix byte comes first, then the decoded payload; e.g. data "0A0B" gives the
	        // prefix, 0A, 0B. A refused send reports DEVICE_BUSY.
	        stream.write(Constants.COMMAND_PREFIX);
	        byte[] dataBytes = HexUtil.hexToBytes(data);            
	        stream.write(dataBytes, 0, dataBytes.length);
	           
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 54, stream.toByteArray()))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
    }
}
