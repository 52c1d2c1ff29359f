/*
 * Sends caller-supplied hex bytes to the device behind a fixed header. After the shared link and
 * readiness checks, it reports CMD_NOT_SUPPORT when an emvSwipeController is present. Otherwise
 * the data is checked as hex and sent in a RAW_DATA frame, with the retry count reset and the
 * frame stored as pending.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class RawDataCommand implements Runnable {
	private final String data;

	RawDataCommand(AudioRouting commandHandler, String data) {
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
        	AudioRouting.controller.reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {

	        String payByteArrayString;
	        String hexString;

            // Null is treated as empty, so the frame carries the header alone.
            hexString = data==null?"":data;

            if (!hexString.equals("") && !ByteUtil.isHex(hexString)) {
            	AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "Invalid HEX string");
            	return;
            }

            payByteArrayString = hexString;

            // The data is appended as it is, with no length field, unlike the tagged commands in
            // this package.
            hexString = "DD0400000000" + payByteArrayString;

	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.RAW_DATA, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }
}
