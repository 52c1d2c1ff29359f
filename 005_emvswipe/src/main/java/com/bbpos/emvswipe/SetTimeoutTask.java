/*
 * Sets the timeout through the EMV handler, or prepares the command builder and sends command 42
 * with the COMMAND_HEADER byte. A frame that is not sent is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class SetTimeoutTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	SetTimeoutTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.setTimeout();
		} else {
			EmvSwipeDriver.commandBuilder.prepare();
			
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 42, new byte[]{ProtocolConstants.COMMAND_HEADER}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			}
		}
	}

}
