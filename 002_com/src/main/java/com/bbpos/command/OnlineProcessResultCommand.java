package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Passes the online authorisation response data back to the reader inside a DF3B TLV.
 */
final class OnlineProcessResultCommand implements Runnable {
	private final String data;

	OnlineProcessResultCommand(CommandHandler commandHandler, String data) {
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
        	EmvController.emvSwipeController.sendOnlineProcessResult(data);
        } else {

	        String iccDataString;
	        String iccDataTag = "";
	        String iccDataLength;
	        String hexString;

            // A null response is treated as empty, which still sends a DF3B tag with zero length.
            hexString = data==null?"":data;

            if (!hexString.equals("") && !ByteUtil.isHexString(hexString)) {
            	CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
            	return;
            }

            iccDataString = hexString;

            iccDataTag = "DF3B";
            // The length is half the character count, e.g. 8 hex characters give "04"; the value
            // is assumed to fit in one length field.
            iccDataLength = ByteUtil.toHex(iccDataString.length()/2);

            hexString = iccDataTag + iccDataLength + iccDataString;

	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.ONLINE_PROCESS_RESULT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }
}
