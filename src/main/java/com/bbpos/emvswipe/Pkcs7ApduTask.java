/*
 * Sends an APDU to the reader as command 120 once the firmware version request succeeds, on the
 * non-USB path only; USB mode reports CMD_NOT_AVAILABLE.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class Pkcs7ApduTask implements Runnable {

	private EmvSwipeDriver controller;
	
    private final String apdu;

    Pkcs7ApduTask(EmvSwipeDriver controller, String apdu) {
    	
    	this.controller = controller;
        this.apdu = apdu;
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
        
			// Set on the driver before the send and not cleared by this task.
			controller.apduWithoutLength = true;
	
			controller.responseHandler.reset();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Two zero bytes precede the APDU; e.g. "00A40400" is sent as 00 00 00 A4 04 00.
			stream.write(0x00);
			stream.write(0x00);
			byte[] apduData = HexUtil.hexToBytes(apdu);
			stream.write(apduData, 0, apduData.length);
	
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 120, stream.toByteArray()))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
    }
}
