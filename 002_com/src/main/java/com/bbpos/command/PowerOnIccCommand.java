package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Asks the card reader to power on the inserted chip card, either through the swipe controller
 * when one is present or by sending a POWER_ON_ICC frame with no payload.
 */
final class PowerOnIccCommand implements Runnable {
	PowerOnIccCommand(CommandHandler commandHandler){}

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

        // On an audio link the channel may not be ready yet, so it is pumped once; if it is still
        // not ready and no swipe controller exists, the command is dropped without reporting.
        if (CommandHandler.link.getConnectionType() == ConnectionType.AUDIO) {
            if (!CommandHandler.link.ready && EmvController.emvSwipeController == null) {
                CommandHandler.link.pump();
                if (!CommandHandler.link.ready && EmvController.emvSwipeController == null)
                    return;
            }
        }

        if (EmvController.emvSwipeController != null) {
        	EmvController.emvSwipeController.powerOnIcc();
        } else {
	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.POWER_ON_ICC, (byte) 0, (byte) 0, null);
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }

}
