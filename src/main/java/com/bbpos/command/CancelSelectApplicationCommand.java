/*
 * Sends a cancel for application selection to the reader. run() checks the shared link and
 * connection, and on an audio link waits once for readiness. It then either calls the swipe
 * controller or builds a DF59 TLV naming SELECT_APPLICATION and sends it in a CANCEL_COMMAND
 * frame. All state is read from static fields of AudioRouting.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

/**
 * Cancels application selection by sending a cancel command that names SELECT_APPLICATION.
 */
final class CancelSelectApplicationCommand implements Runnable {
	/**
	 * The handler argument is ignored; the link, controller and pending frame are all static.
	 */
	CancelSelectApplicationCommand(AudioRouting commandHandler){}

    @Override
    public final void run() {

        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // A dead connection is answered with notifyReady instead of an error, and no frame is
        // sent.
        if (!AudioRouting.controller.isConnectionAlive()) {
        	AudioRouting.controller.notifyReady();
            return;
        }
        else
        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                // The wait happens once; if the link is still not ready and no swipe controller
                // appeared, the cancel is dropped without any report.
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.cancelSelectApplication();
        } else {
        	String applicationSelectParamTag = "";
        	String applicationSelectParamValue;
        	String applicationSelectParamLength;
        	String hexString;
	        
        	applicationSelectParamTag = "DF59";
        
        	// The DF59 value is the SELECT_APPLICATION command code, the same scheme used for
        	// cancelling PIN entry.
        	applicationSelectParamValue = ByteUtil.bytesToHex(CommandCode.SELECT_APPLICATION);
        	// The length is half the hex character count, so a one-byte command code would give
        	// the length 01.
        	applicationSelectParamLength = ByteUtil.intToHex(applicationSelectParamValue.length()/2);
        	hexString = applicationSelectParamTag + applicationSelectParamLength + applicationSelectParamValue;
        
	        // The retry count starts at zero for this frame, and the frame is stored in
	        // pendingFrame as well as being sent.
	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.CANCEL_COMMAND, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }

}
