/*
 * Turns the display on or off through the EMV handler, or sends command 68 with a one-byte state,
 * reporting DEVICE_BUSY when the frame is refused.
 */
package com.bbpos.emvswipe;

final class SetDisplayEnabledTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final boolean enabled;
	
	SetDisplayEnabledTask(EmvSwipeDriver EmvSwipeDriver, boolean enabled) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.enabled = enabled;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.setDisplayEnabled(enabled);
		} else {
			int state;
			// The flag is inverted on the wire: enabled sends 0, disabled sends 1.
			if (enabled) {
				state = 0;
			} else {
				state = 1;
			}
			
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 68, new byte[]{(byte)state}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
