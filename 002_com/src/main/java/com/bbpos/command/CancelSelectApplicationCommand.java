package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Cancels application selection by sending a cancel command that names SELECT_APPLICATION.
 */
final class CancelSelectApplicationCommand implements Runnable {
	CancelSelectApplicationCommand(CommandHandler commandHandler){}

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
        	EmvController.emvSwipeController.cancelSelectApplication();
        } else {
        	String applicationSelectParamTag = "";
        	String applicationSelectParamValue;
        	String applicationSelectParamLength;
        	String hexString;
	        
        	applicationSelectParamTag = "DF59";
        
        	// The DF59 value is the SELECT_APPLICATION command code, the same scheme used for
        	// cancelling PIN entry.
        	applicationSelectParamValue = ByteUtil.bytesToHexString(CommandCode.SELECT_APPLICATION);
        	applicationSelectParamLength = ByteUtil.toHex(applicationSelectParamValue.length()/2);
        	hexString = applicationSelectParamTag + applicationSelectParamLength + applicationSelectParamValue;
        
	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.CANCEL_COMMAND, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }

}
