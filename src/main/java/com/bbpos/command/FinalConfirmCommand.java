/*
 * Sends the transaction's final confirmation answer. run() checks the shared link and connection,
 * and on an audio link waits once for readiness. It then passes the flag to the swipe controller
 * or sends a one-byte DE TLV in a FINAL_CONFIRM frame.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

/**
 * Sends the final confirmation answer of a transaction to the reader.
 */
final class FinalConfirmCommand implements Runnable {
	private final boolean confirmed;

	/**
	 * The handler argument is not stored; only the answer flag is kept.
	 */
	FinalConfirmCommand(AudioRouting commandHandler, boolean confirmed) {
		this.confirmed = confirmed;
	}

    @Override
    public final void run() {

        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // A dead connection triggers notifyReady and the answer is not sent.
        if (!AudioRouting.controller.isConnectionAlive()) {
        	AudioRouting.controller.notifyReady();
            return;
        }
        else
        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                // Only one wait is made; a link still not ready without a swipe controller drops
                // the answer silently.
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.sendFinalConfirmResult(confirmed);
        } else {
        	String hexString = "";
        	String tagString = "DE";;
        	String value;
        	String length;
        	
        	// Confirmed is encoded as 00 and declined as 01, giving the TLV "DE0100" or "DE0101".
        	value = confirmed ? "00" : "01";
        	// The value is always two hex characters, so the length is always 01.
        	length = ByteUtil.intToHex(value.length()/2);
        	hexString += tagString + length + value;
        
	        // The retry count is reset and the frame is kept in pendingFrame along with being
	        // sent.
	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.FINAL_CONFIRM, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }
}
