/*
 * Performs an APDU exchange once requestFirmwareVersion returns true. In USB mode, the APDU string
 * goes to emvController.startStringReceive. Otherwise, the payload is the length as two big-endian
 * bytes followed by the APDU bytes, sent as command 120, and DEVICE_BUSY is reported when
 * sendCommand refuses it.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class ApduExchangeTask implements Runnable {

	private EmvSwipeDriver controller;
	
    private final String apdu;
    private final int apduLength;

    ApduExchangeTask(EmvSwipeDriver controller, String apdu, int apduLength) {
    	
    	this.controller = controller;
        this.apdu = apdu;
        this.apduLength = apduLength;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
		if (controller.usbMode) {
			
			Hashtable params = new Hashtable();
			params.put("apdu", apdu);
			params.put("apduLength", apduLength);
			controller.emvController.startStringReceive(apdu);
			
		}
		else {
			controller.apduWithoutLength = false;

			// The response handler is reset before sending, so the reply to this command is not
			// mixed with earlier input.
			controller.responseHandler.reset();
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Big-endian length prefix: apduLength 300 gives the bytes 0x01 and 0x2C.
			stream.write((byte) (apduLength >> 8));
			stream.write((byte) apduLength);
			byte[] apduData = HexUtil.hexToBytes(apdu);
			stream.write(apduData, 0, apduData.length);

			if (!EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 120, stream.toByteArray()))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
    }
}
