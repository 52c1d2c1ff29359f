/*
 * Sends text supplied as a hex string as command 54: prepare() runs on the command builder, then
 * the payload is COMMAND_HEADER followed by the bytes HexUtil.hexToBytes returns. EMV-handler mode
 * refuses with CMD_NOT_AVAILABLE, and an unsent frame gives DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendTextTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final String text;
	
	SendTextTask(EmvSwipeDriver EmvSwipeDriver, String text) {
		this.EmvSwipeDriver = EmvSwipeDriver;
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
			data.write(ProtocolConstants.COMMAND_HEADER);

			byte[] bytes = HexUtil.hexToBytes(text);
			data.write(bytes, 0, bytes.length);

			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 54, data.toByteArray()))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
