/*
 * Sends command 56 whose only payload byte is COMMAND_HEADER, after commandBuilder.prepare();
 * EMV-handler mode reports CMD_NOT_AVAILABLE, a refused frame DEVICE_BUSY, and an unready driver
 * makes the task do nothing.
 */
package com.bbpos.emvswipe;

final class SetLedTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	SetLedTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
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

			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 56, new byte[]{ProtocolConstants.COMMAND_HEADER}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
