/*
 * Sends a string of decimal digits to the reader, either handing it to the EMV handler or packing
 * it into command 10 with one byte per digit. A refused frame is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendDigitsTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final String digits;
	
	SendDigitsTask(EmvSwipeDriver EmvSwipeDriver, String digits) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.digits = digits;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.sendDigits(digits);
		} else {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int i = 0; i < digits.length(); i++) {
				// Each character becomes one byte holding its digit value, so "407" is sent as
				// 0x04 0x00 0x07; a non-digit character makes Integer.parseInt throw
				// NumberFormatException.
				data.write(Integer.parseInt(digits.substring(i, i+1)));
			}
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 10, data.toByteArray()))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
