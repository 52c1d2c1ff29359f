/*
 * Turns polling on through the EMV handler, or sends command 44 with the COMMAND_HEADER byte after
 * prepare(), the same frame SetPollingOffTask sends. pollingEnabled becomes true only when
 * sendFrame succeeds; otherwise DEVICE_BUSY is reported.
 */
package com.bbpos.emvswipe;

final class SetPollingOnTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	SetPollingOnTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.setPollingOn();
		} else {
			EmvSwipeDriver.commandBuilder.prepare();

			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 44, new byte[]{ProtocolConstants.COMMAND_HEADER}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			} else {
				EmvSwipeDriver.pollingEnabled = true;
			}
		}
	}

}
