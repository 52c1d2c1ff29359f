package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Task responsible for sending the generic data to the device.
 * 
 */
final class SendRawCommandTask implements Runnable {

    private EmvSwipeDriver controller;
    // raw data sent after the command prefix
    private final byte[] data;

    SendRawCommandTask(EmvSwipeDriver controller, byte[] data) {
    	
    	this.controller = controller;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!this.controller.requestFirmwareVersion()) {
            return;
        }
        
        // During auto-configuration nothing is sent. A pending send is dropped along with the
        // whole command queue.
        if (controller.autoConfigActive) {
			// drop a pending send, if any, instead of sending
			if (Constants.PENDING_SEND == true) {
				controller.commandQueue.clear();
				Constants.clearPendingSend();
			}			
			// Returns with no error reported, whether or not a pending send was dropped.
			return;
		}
		
        // The response handler is reset only on the path that sends.
        controller.responseHandler.reset();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(Constants.COMMAND_PREFIX);
        // data must not be null. It is sent unchanged after the prefix.
        stream.write(data, 0, data.length);
           
		// A refused send is reported as DEVICE_BUSY.
		if (!EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 74, stream.toByteArray()))) {
			controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
		}
    }
}
