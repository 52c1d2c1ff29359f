package com.bbpos.command;

import com.bbpos.command.EmvController.ErrorCode;

/**
 * Sends an APDU to the reader as raw hex.
 */
final class SendApduCommand implements Runnable {
	private final String data;

	SendApduCommand(CommandHandler commandHandler, String data) {
		this.data = data;
	}

    @Override
    public final void run() {

        if (CommandHandler.link == null) {
            CommandHandler.controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }
        // There is no audio readiness wait and no swipe-controller path here, and the data is not
        // checked before conversion.
        if (!CommandHandler.controller.isConnectionAlive()) {
        	CommandHandler.controller.notifyReady();
            return;
        }

        CommandHandler.clearPendingState(0);
        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.SEND_APDU, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
        // The state is updated after the frame is stored and before it is sent.
        CommandHandler.updateState(false);
        CommandHandler.link.send(CommandHandler.pendingFrame);
    }
}
