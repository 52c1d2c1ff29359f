/*
 * Runnable that, once the driver is ready, resets through the EMV handler or sends command 6 with
 * a zero payload byte, reporting DEVICE_BUSY when the frame is not sent.
 */
package com.bbpos.emvswipe;

final class ResetTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	ResetTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}

		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.reset();
		} else {
			byte[] data = new byte[1];
			// SetIndexTask sends the same command 6 with index + 1, so an index of 0 goes out as 1
			// rather than this zero byte.
			data[0] = (byte)0x00;
			
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 6, data))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
