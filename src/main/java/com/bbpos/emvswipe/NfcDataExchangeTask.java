/*
 * Sends a tag and hex-encoded data to the reader as command 58 on the non-USB path, once the
 * firmware version request succeeds. In USB mode it reports CMD_NOT_AVAILABLE instead, and a
 * refused send reports DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class NfcDataExchangeTask implements Runnable {

	private EmvSwipeDriver controller;
	
    private final int tag;
    private final String data;

    NfcDataExchangeTask(EmvSwipeDriver controller, int tag, String data) {
    	
    	this.controller = controller;
        this.tag = tag;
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
			// The tag goes first as two big-endian bytes, so only its low 16 bits count; e.g.
			// 0x9F02 with data "01" sends 9F 02 01.
			stream.write((byte) (tag >> 8));
			stream.write((byte) tag);
			byte[] tagValueData = HexUtil.hexToBytes(data);
			stream.write(tagValueData, 0, tagValueData.length);
	
			if (!EmvSwipeDriver.sendCommand(new DeviceCommand(
					(byte) 58, stream.toByteArray()))) {
				controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
    }
}
