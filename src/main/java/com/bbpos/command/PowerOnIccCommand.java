/*
 * Asks the device to power on the inserted chip card. The checks match the other commands: an
 * error without a link, a ready notification when the connection is down, and one readiness wait
 * on audio links. Then the call goes to the emvSwipeController if one is present, or a
 * POWER_ON_ICC frame with no payload is sent.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class PowerOnIccCommand implements Runnable {
	PowerOnIccCommand(AudioRouting commandHandler){}

    @Override
    public final void run() {

        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
            return;
        }

        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.powerOnIcc();
        } else {
	        // Reset the retry count and record the frame as pending before it is sent.
	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.POWER_ON_ICC, (byte) 0, (byte) 0, null);
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }

}
