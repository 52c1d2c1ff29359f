/*
 * Runnable that, once the driver is ready, calls forceStop on the EMV handler or sends command 10
 * with the single payload byte 0xFF; a frame that sendFrame refuses is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class ForceStopTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	ForceStopTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.forceStop();
		} else {
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 10, new byte[]{(byte)0xFF}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
