/*
 * Turns polling off through the EMV handler, or sends command 44 with the COMMAND_HEADER byte
 * after prepare(). The driver's pollingEnabled flag is cleared only when the frame was sent; on
 * failure it keeps its old value and DEVICE_BUSY is reported.
 */
package com.bbpos.emvswipe;

final class SetPollingOffTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	SetPollingOffTask(EmvSwipeDriver EmvSwipeDriver) {
		this.EmvSwipeDriver = EmvSwipeDriver;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.setPollingOff();
		} else {
			EmvSwipeDriver.commandBuilder.prepare();
			
			if (!EmvSwipeDriver.sendFrame(new CommandFrame((byte) 44, new byte[]{ProtocolConstants.COMMAND_HEADER}))) {
				EmvSwipeDriver.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
			} else {
				EmvSwipeDriver.pollingEnabled = false;
			}
		}
	}

}
