package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Tells the reader which application from its candidate list to use.
 */
final class SelectApplicationCommand implements Runnable {
	private final int applicationIndex;

	SelectApplicationCommand(CommandHandler commandHandler, int applicationIndex) {
		this.applicationIndex = applicationIndex;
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
        	EmvController.emvSwipeController.selectApplication(applicationIndex);
        } else {
        	
        	String appIndexTag = "";
        	String appIndexValue;
        	String appIndexLength;
        	String hexString;
        
        	appIndexTag = "DF24";
        	
        	// The index is encoded as an integer-sized hex value, and its byte length comes from
        	// that encoding rather than being fixed.
        	appIndexValue = ByteUtil.toHexValue(Integer.valueOf(applicationIndex), Integer.class);
        	appIndexLength = ByteUtil.toHex(appIndexValue.length()/2);
        	hexString = appIndexTag + appIndexLength + appIndexValue;
        
	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.SELECT_APPLICATION, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }
}
