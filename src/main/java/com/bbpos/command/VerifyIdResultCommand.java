/*
 * Reports the outcome of the ID check to the reader. run() checks the shared link and connection,
 * and on an audio link waits once for readiness. It then gives the flag to the swipe controller or
 * sends a one-byte DE TLV in a VERIFY_ID_RESULT frame. The link, controller and pending frame are
 * static fields of AudioRouting.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

/**
 * Reports the result of the ID check to the reader.
 */
final class VerifyIdResultCommand implements Runnable {
	/**
	 * True means the ID was verified; this is the only input the command carries.
	 */
	private final boolean verified;

	/**
	 * The handler argument is not kept.
	 */
	VerifyIdResultCommand(AudioRouting commandHandler, boolean verified) {
		this.verified = verified;
	}

    @Override
    public final void run() {

        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // A dead connection is answered with notifyReady, and the result is not sent.
        if (!AudioRouting.controller.isConnectionAlive()) {
        	AudioRouting.controller.notifyReady();
            return;
        }
        else
        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                // One wait only; if the link is still not ready and no swipe controller exists,
                // the result is dropped silently.
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.sendVerifyIDResult(verified);
        } else {
        	
        	// Starts empty and gets one TLV appended, so the payload is exactly "DE0100" or
        	// "DE0101".
        	String verifyResultString = "";;
        	String verifyResultTag = "DE";
        	String verifyResultValue;
        	String verifyResultLength;
        
	        // Verified is encoded as 00 and failed as 01, using the same DE tag as the final
	        // confirmation.
	        verifyResultValue = verified ? "00" : "01";
	        // The value is always two characters, so the length is always 01.
	        verifyResultLength = ByteUtil.intToHex(verifyResultValue.length()/2);
	        verifyResultString += verifyResultTag + verifyResultLength + verifyResultValue;
        
	        // The retry count is reset and the frame is kept in pendingFrame as well as being sent
	        // on the link.
	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.VERIFY_ID_RESULT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(verifyResultString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }
}
