/*
 * Sends command 8 with the COMMAND_HEADER byte after commandBuilder.prepare(), reporting
 * DEVICE_BUSY if sendFrame refuses it. In legacy mode nothing is sent; the only effect is
 * cancelling the driver's pending request when ProtocolConstants flags one, and then clearing that
 * flag.
 */
package com.bbpos.emvswipe;

final class StartTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	StartTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.legacyMode) {
			if (ProtocolConstants.hasPending) {
				EmvSwipeDriver.pendingRequest.cancel();
				ProtocolConstants.clearPending();
			}
			return;
		}

		EmvSwipeDriver.commandBuilder.prepare();
		
		if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 8, new byte[]{ProtocolConstants.COMMAND_HEADER}))) {
			EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}

}
