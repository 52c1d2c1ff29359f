/*
 * Sends a hex APDU string to the device as a SEND_APDU frame. Unlike the other commands, it has no
 * audio readiness wait and no emvSwipeController branch. It calls updateState(false) after storing
 * the pending frame and before sending it.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ErrorCode;

final class SendApduCommand implements Runnable {
	private final String data;

	SendApduCommand(AudioRouting commandHandler, String data) {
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

        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.SEND_APDU, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
        AudioRouting.updateState(false);
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
