package com.bbpos.emvswipe;

/**
 * Requests device info with command 8 over the serial path, unless auto-configuration is running.
 */
final class GetDeviceInfoUnlessAutoConfigTask implements Runnable {

	private EmvSwipeDriver controller;
	
	GetDeviceInfoUnlessAutoConfigTask(EmvSwipeDriver controller) {
		
		this.controller = controller;
	}
        
	@Override
	public final void run() {
		if (!this.controller.requestFirmwareVersion()) {
			return;
		}
        
        // During auto-configuration the request is not sent. A pending send is dropped along with
        // the whole command queue.
        if (controller.autoConfigActive) {
			// drop a pending send, if any, instead of sending
			if (Constants.PENDING_SEND == true) {
				controller.commandQueue.clear();
				Constants.clearPendingSend();
			}			
			return;
		}
		
		controller.responseHandler.reset();
		// The payload is the prefix byte alone.
		if (!EmvSwipeDriver.sendCommand(new DeviceCommand(
				(byte) 8, new byte[] { Constants.COMMAND_PREFIX }))) {
			controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
	}
}
