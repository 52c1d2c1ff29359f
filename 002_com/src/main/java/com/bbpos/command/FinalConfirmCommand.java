package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Sends the final confirmation answer of a transaction to the reader.
 */
final class FinalConfirmCommand implements Runnable {
	private final boolean confirmed;

	FinalConfirmCommand(CommandHandler commandHandler, boolean confirmed) {
		this.confirmed = confirmed;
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
        	EmvController.emvSwipeController.sendFinalConfirmResult(confirmed);
        } else {
        	String hexString = "";
        	String tagString = "DE";;
        	String value;
        	String length;
        	
        	// Confirmed is encoded as 00 and declined as 01, giving the TLV "DE0100" or "DE0101".
        	value = confirmed ? "00" : "01";
        	length = ByteUtil.toHex(value.length()/2);
        	hexString += tagString + length + value;
        
	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.FINAL_CONFIRM, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }
}
