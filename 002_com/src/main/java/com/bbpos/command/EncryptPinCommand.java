package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

import java.util.Hashtable;

/**
 * Builds the PIN encryption request from the optional entries in the parameter table.
 */
final class EncryptPinCommand implements Runnable {
	private final Hashtable params;

	EncryptPinCommand(CommandHandler commandHandler, Hashtable params) {
		this.params = params;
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
        	EmvController.emvSwipeController.encryptPin(params);
        } else {
        	String hexString = "";
        	
        	// A null table is not an error: the frame is sent with an empty payload.
        	if (params != null) {
        	try {
            	Object value;
            	String string;
            	
            	// Each known key adds its own TLV in a fixed order: pin, pan, randomNumber,
            	// encPinKey, encDataKey, encMacKey. Keys that are missing are skipped.
            	if ((value = params.get("pin")) != null) {
            		string = ByteUtil.toTlvValue(value, "DF28");
            		// A value that cannot be encoded aborts the whole command, so a partial
            		// request is never sent.
            		if (string != null) {
            			hexString += string;
            		} else {
            			CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("pan")) != null) {
            		string = ByteUtil.toTlvValue(value, "DF03");
            		if (string != null) {
            			hexString += string;
            		} else {
            			CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("randomNumber")) != null) {
            		string = ByteUtil.toTlvValue(value, "CA");
            		if (string != null) {
            			hexString += string;
            		} else {
            			CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("encPinKey")) != null) {
            		string = ByteUtil.toTlvValue(value, "DF8254");
            		if (string != null) {
            			hexString += string;
            		} else {
            			CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("encDataKey")) != null) {
            		string = ByteUtil.toTlvValue(value, "DF8255");
            		if (string != null) {
            			hexString += string;
            		} else {
            			CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("encMacKey")) != null) {
            		string = ByteUtil.toTlvValue(value, "DF8256");
            		if (string != null) {
            			hexString += string;
            		} else {
            			CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
			} catch (Exception e) {
            	CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
    			return;
			}
        	}
        	
	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.ENCRYPT_PIN, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
        }
    }
}
