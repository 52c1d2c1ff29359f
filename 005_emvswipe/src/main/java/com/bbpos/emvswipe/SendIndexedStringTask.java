/*
 * Sends an index plus a hex-encoded string as command 58, only outside EMV-handler mode, where
 * CMD_NOT_AVAILABLE is reported instead. The command builder is prepared first, and a frame that
 * is not sent yields DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendIndexedStringTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final int index;
	private final String text;
	
	SendIndexedStringTask(EmvSwipeDriver EmvSwipeDriver, int index, String text) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.index = index;
		this.text = text;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		} else {
			EmvSwipeDriver.commandBuilder.prepare();
			
			ByteArrayOutputStream data = new ByteArrayOutputStream();

			// The index goes out as two bytes, high byte first, keeping only its low 16 bits: 300
			// (0x012C) is written as 0x01 then 0x2C.
			data.write((byte)(index >> 8));
			data.write((byte)index);

			// The decoded text bytes follow the two index bytes with no length prefix.
			byte[] bytes = HexUtil.hexToBytes(text);
			data.write(bytes, 0, bytes.length);

			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 58, data.toByteArray()))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
