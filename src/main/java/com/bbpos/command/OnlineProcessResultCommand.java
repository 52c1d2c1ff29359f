/*
 * Sends the online processing result string to the device, after the same link and readiness
 * checks as the other commands that use the static AudioRouting link. When an emvSwipeController
 * is present, the string is handed to it unchanged. Otherwise the string is checked as hex,
 * wrapped under tag DF3B with its byte length, and sent as an ONLINE_PROCESS_RESULT frame with the
 * retry count reset.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class OnlineProcessResultCommand implements Runnable {
	private final String data;

	OnlineProcessResultCommand(AudioRouting commandHandler, String data) {
		this.data = data;
	}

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
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.sendOnlineProcessResult(data);
        } else {

	        String iccDataString;
	        String iccDataTag = "";
	        String iccDataLength;
	        String hexString;

            // A null result is treated as empty, which skips the hex check and produces a
            // zero-length value after the tag.
            hexString = data==null?"":data;

            if (!hexString.equals("") && !ByteUtil.isHex(hexString)) {
            	AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "Invalid HEX string");
            	return;
            }

            iccDataString = hexString;

            iccDataTag = "DF3B";
            // The byte length is half the hex length: "9F2701" (6 characters) gives intToHex(3).
            iccDataLength = ByteUtil.intToHex(iccDataString.length()/2);

            hexString = iccDataTag + iccDataLength + iccDataString;

	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.ONLINE_PROCESS_RESULT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }
}
