/*
 * Cancels PIN entry on the device, run as a task against state shared through static fields of
 * AudioRouting and BBDeviceController. It reports an error when no link exists, signals ready when
 * the connection is down, and on an audio link waits once for readiness. The request then goes to
 * the emvSwipeController if one is present. Otherwise a cancel frame carrying one tag-length-value
 * parameter is stored as the pending frame, the retry count is reset, and the frame is sent.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class CancelPinEntryCommand implements Runnable {
	CancelPinEntryCommand(AudioRouting commandHandler){}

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
        else
        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            // After the wait both conditions are checked again, because a controller may have
            // appeared meanwhile; if the link is still not ready the task ends without reporting
            // anything.
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.cancelPinEntry();
        } else {
        	String pinCancelParamTag = "";
        	String pinCancelParamValue;
        	String pinCancelParamLength;
        	String hexString;
	        
        	pinCancelParamTag = "DF59";
        
        	pinCancelParamValue = ByteUtil.bytesToHex(CommandCode.PIN_CANCEL_PARAM);
        	// The length field is the byte count, half the number of hex characters.
        	pinCancelParamLength = ByteUtil.intToHex(pinCancelParamValue.length()/2);
        	hexString = pinCancelParamTag + pinCancelParamLength + pinCancelParamValue;
        
	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.CANCEL_COMMAND, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }

}
