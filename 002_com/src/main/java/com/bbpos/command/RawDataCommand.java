package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Sends caller-supplied hex bytes directly to the reader behind a fixed DD header.
 */
final class RawDataCommand implements Runnable {
	private final String data;

	RawDataCommand(CommandHandler commandHandler, String data) {
		this.data = data;
	}

    @Override
    public final void run() {

        if (CommandHandler.link == null) {
            CommandHandler.controller.reportError(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!CommandHandler.controller.isConnectionAlive()) {
        	CommandHandler.controller.notifyReady();
            return;
        }
        else
        if (CommandHandler.link.getConnectionType() == ConnectionType.AUDIO) {
            if (!CommandHandler.link.ready && EmvController.emvSwipeController == null) {
                CommandHandler.link.pump();
                if (!CommandHandler.link.ready && EmvController.emvSwipeController == null)
                    return;
            }
        }

        if (EmvController.emvSwipeController != null) {
        	// Raw data cannot go through the swipe controller, so that path reports the command as
        	// unsupported.
        	CommandHandler.controller.reportError(ErrorCode.CMD_NOT_SUPPORT, "");
        } else {

	        String payByteArrayString;
	        String hexString;

            hexString = data==null?"":data;

            // An empty or null payload is allowed and sends only the fixed header.
            if (!hexString.equals("") && !ByteUtil.isHexString(hexString)) {
            	CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
            	return;
            }

            payByteArrayString = hexString;

            hexString = "DD0400000000" + payByteArrayString;

	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.RAW_DATA, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }
}
