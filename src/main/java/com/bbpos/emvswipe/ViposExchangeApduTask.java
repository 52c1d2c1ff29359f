package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Task responsible for sending the Display Text command to the device.
 * 
 */
final class ViposExchangeApduTask implements Runnable {

    private EmvSwipeDriver controller;
    // text to display, encoded in hex
    private final String text;

    ViposExchangeApduTask(EmvSwipeDriver controller, String text) {
    	
    	this.controller = controller;
        this.text = text;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
			controller.emvController.sendTextToDevice(text);
		}
		else {
        
			controller.responseHandler.reset();
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        byte[] textBytes = HexUtil.hexToBytes(text);            
	        stream.write(Constants.COMMAND_PREFIX);
	        // The four fixed bytes between the prefix and the length make up the display-text
	        // header.
	        stream.write(27);
	        stream.write(0xff);
	        stream.write(0);
	        stream.write(0x00);
	        // The length is two bytes, high byte first. For example, a 300-byte text is sent as
	        // 0x01 0x2C. Text longer than 65535 bytes would overflow it.
	        stream.write((textBytes.length >> 8) & 0xff);		// length of text MSB
	        stream.write(textBytes.length & 0xff);				// length of text LSB
	        stream.write(textBytes, 0, textBytes.length);	
	           
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 118, stream.toByteArray()))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			} else {
				// extraTags is cleared only after a successful send, so a DEVICE_BUSY failure
				// leaves it in place.
				controller.extraTags = null;	// cleared once the command is sent
			}
		}
    }
}
