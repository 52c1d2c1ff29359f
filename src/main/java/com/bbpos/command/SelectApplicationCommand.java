/*
 * Sends the chosen application index to the reader. run() checks the shared link and connection,
 * and on an audio link waits once for readiness. It then passes the index to the swipe controller
 * or encodes it as a DF24 TLV in a SELECT_APPLICATION frame. State is shared through static fields
 * of AudioRouting.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

/**
 * Tells the reader which application from its candidate list to use.
 */
final class SelectApplicationCommand implements Runnable {
	/**
	 * The index is passed on without a range check in this class.
	 */
	private final int applicationIndex;

	/**
	 * The handler argument is ignored; only the index is stored.
	 */
	SelectApplicationCommand(AudioRouting commandHandler, int applicationIndex) {
		this.applicationIndex = applicationIndex;
	}

    @Override
    public final void run() {

        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // A dead connection is answered with notifyReady and nothing is sent.
        if (!AudioRouting.controller.isConnectionAlive()) {
        	AudioRouting.controller.notifyReady();
            return;
        }
        else
        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                // After a single wait, a link still not ready and no swipe controller mean the
                // selection is dropped without a report.
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.selectApplication(applicationIndex);
        } else {
        	
        	String appIndexTag = "";
        	String appIndexValue;
        	String appIndexLength;
        	String hexString;
        
        	appIndexTag = "DF24";
        	
        	// The index is encoded as an integer-sized hex value, and its byte length comes from
        	// that encoding rather than being fixed.
        	appIndexValue = ByteUtil.toHexValue(Integer.valueOf(applicationIndex), Integer.class);
        	// The length is half the character count, so an eight-character value would give 04.
        	appIndexLength = ByteUtil.intToHex(appIndexValue.length()/2);
        	hexString = appIndexTag + appIndexLength + appIndexValue;
        
	        // The retry count is reset to zero and the frame is stored in pendingFrame before
	        // sending.
	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.SELECT_APPLICATION, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }
}
