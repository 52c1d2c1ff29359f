package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Cancels a pending PIN entry by sending a generic cancel command that names the command to
 * cancel.
 */
final class CancelPinEntryCommand implements Runnable {
	CancelPinEntryCommand(CommandHandler commandHandler){}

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
        	EmvController.emvSwipeController.cancelPinEntry();
        } else {
        	String pinCancelParamTag = "";
        	String pinCancelParamValue;
        	String pinCancelParamLength;
        	String hexString;
	        
        	pinCancelParamTag = "DF59";
        
        	// The DF59 value holds the command code being cancelled, so the reader knows which
        	// operation to stop.
        	pinCancelParamValue = ByteUtil.bytesToHexString(CommandCode.PIN_CANCEL_PARAM);
        	// The length is in bytes: two hex characters per byte.
        	pinCancelParamLength = ByteUtil.toHex(pinCancelParamValue.length()/2);
        	hexString = pinCancelParamTag + pinCancelParamLength + pinCancelParamValue;
        
	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.CANCEL_COMMAND, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }

}
