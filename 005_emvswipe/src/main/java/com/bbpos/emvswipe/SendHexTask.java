/*
 * Sends a hex string to the reader as command 70: prepare() is called on the driver's command
 * builder, then the payload is COMMAND_HEADER followed by the bytes from HexUtil.hexToBytes. In
 * EMV-handler mode the command is refused with CMD_NOT_AVAILABLE, and a frame that sendFrame
 * rejects gives DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendHexTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final String hex;
	
	SendHexTask(EmvSwipeDriver EmvSwipeDriver, String hex) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.hex = hex;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		} else {
			byte[] hexBytes = HexUtil.hexToBytes(hex);

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The header byte always comes first and the decoded bytes follow it unchanged.
			data.write(ProtocolConstants.COMMAND_HEADER);
			data.write(hexBytes, 0, hexBytes.length);
			
			EmvSwipeDriver.commandBuilder.prepare();

			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 70, data.toByteArray()))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
