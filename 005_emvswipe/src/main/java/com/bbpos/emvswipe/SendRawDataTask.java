/*
 * Sends caller-supplied raw bytes as command 74 behind COMMAND_HEADER. Unlike most tasks it tests
 * legacyMode rather than useEmvHandler: in legacy mode nothing is sent, and the only effect is
 * cancelling the driver's pending request when ProtocolConstants flags one.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class SendRawDataTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final byte[] data;
	
	SendRawDataTask(EmvSwipeDriver EmvSwipeDriver, byte[] data) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.data = data;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.legacyMode) {
			if (ProtocolConstants.hasPending) {
				// The request is cancelled before the shared pending flag is cleared.
				EmvSwipeDriver.pendingRequest.cancel();
				ProtocolConstants.clearPending();
			}
			return;
		}

		EmvSwipeDriver.commandBuilder.prepare();
		
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		bs.write(ProtocolConstants.COMMAND_HEADER);
		// data is read through data.length, so a null array is not accepted here.
		bs.write(data, 0, data.length);

		if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 74, bs.toByteArray()))) {
			EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}

}
