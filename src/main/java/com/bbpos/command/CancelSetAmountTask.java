/*
 * Cancels a pending set-amount request through emvSwipeController when one is set; otherwise it
 * sends a CANCEL_SET_AMOUNT frame on the shared comm link. The same link, liveness and
 * audio-readiness checks as in the other tasks run first.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class CancelSetAmountTask implements Runnable {
	
	CancelSetAmountTask(AudioRouting routing) {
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
		
		if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
			if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
				AudioRouting.commLink.waitForReady();
				
				if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
					return;
				}
			}
		}
		
		if (BBDeviceController.emvSwipeController != null) {
			BBDeviceController.emvSwipeController.cancelSetAmount();
		} else {
			String data = "";
			// The payload is one TLV naming the set-amount command being cancelled. Its length is
			// replyData.length() / 2, so a four-hex-digit code gives 2.
			String replyData = ByteUtil.intToHex(CommandCode.SET_AMOUNT_DATA);
			// TLV: tag DF59, length in bytes, value
			data = data + "DF59" + ByteUtil.intToHex((replyData.length() / 2)) + replyData;
			
			// The retry counter is zeroed and the frame kept in AudioRouting.pendingFrame before
			// sending, so the shared state refers to this frame.
			AudioRouting.setRetryCount(0);
			AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.CANCEL_SET_AMOUNT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
			AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
	}
}
