/*
 * Selects an index through the EMV handler, or sends it as command 6 with a single byte, reporting
 * DEVICE_BUSY when the frame is refused.
 */
package com.bbpos.emvswipe;

final class SetIndexTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final int index;
	
	SetIndexTask(EmvSwipeDriver EmvSwipeDriver, int index) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.index = index;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.setIndex(index);
		} else {  
			byte[] data = new byte[1];
			// The sent value is one-based: index 0 goes out as 1, and only the low 8 bits survive,
			// so 255 wraps to 0.
			data[0] = (byte)(index + 1);
			
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 6, data))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
