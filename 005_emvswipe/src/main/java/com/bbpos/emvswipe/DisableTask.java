/*
 * Runnable that, once the driver is ready, disables through the EMV handler or sends command 10
 * with the single payload byte 0xFE, reporting DEVICE_BUSY when sendFrame refuses the frame.
 */
package com.bbpos.emvswipe;

final class DisableTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	DisableTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}

		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.disable();
		} else {
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 10, new byte[]{(byte)0xFE}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
