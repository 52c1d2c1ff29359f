package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Reports the result of the ID check to the reader.
 */
final class VerifyIdResultCommand implements Runnable {
	private final boolean verified;

	VerifyIdResultCommand(CommandHandler commandHandler, boolean verified) {
		this.verified = verified;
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
        	EmvController.emvSwipeController.sendVerifyIDResult(verified);
        } else {
        	
        	String verifyResultString = "";;
        	String verifyResultTag = "DE";
        	String verifyResultValue;
        	String verifyResultLength;
        
	        // Verified is encoded as 00 and failed as 01, using the same DE tag as the final
	        // confirmation.
	        verifyResultValue = verified ? "00" : "01";
	        verifyResultLength = ByteUtil.toHex(verifyResultValue.length()/2);
	        verifyResultString += verifyResultTag + verifyResultLength + verifyResultValue;
        
	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.VERIFY_ID_RESULT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(verifyResultString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }
}
