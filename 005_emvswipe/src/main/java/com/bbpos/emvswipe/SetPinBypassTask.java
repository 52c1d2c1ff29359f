/*
 * Sets PIN bypass with command 12 and a one-byte state, only outside EMV-handler mode, which
 * reports CMD_NOT_AVAILABLE. A refused frame is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class SetPinBypassTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final boolean bypass;
	
	SetPinBypassTask(EmvSwipeDriver EmvSwipeDriver, boolean bypass) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.bypass = bypass;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		} else {
			int state;
			// The flag is inverted on the wire: bypass sends 0, no bypass sends 1.
			if (bypass) {
				state = 0;
			} else {
				state = 1;
			}
			
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 12, new byte[]{(byte)state}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
