package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

/**
 * Delivers the PIN the user entered to the reader.
 */
final class PinEntryResultCommand implements Runnable {
	private final String pin;
	private CommandHandler owner;

	PinEntryResultCommand(CommandHandler commandHandler, String pin) {
		owner = commandHandler;
		this.pin = pin;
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
        	EmvController.emvSwipeController.sendPinEntryResult(pin);
        } else {
        	// sanity
        	if (!Pattern.matches("\\d{4,12}", pin)) {
            	CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
            	
            	// After reporting the error, the owner handler is told so it can deal with the
            	// rejected PIN.
            	owner.handleInvalidPin();
            	return;
            }
        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
	        // one byte per PIN digit
	        for (int i = 0; i < pin.length(); ++i) {
	        	// Each digit is written as its numeric value, not its character code, so "1234"
	        	// becomes bytes 01 02 03 04 and the TLV is "DF280401020304".
	        	baos.write(Integer.parseInt(pin.substring(i,i+1)));
	        }
        
	        String pinCipherTag = "";
	        String pinCipherValue;
	        String pinCipherLength;
	        String hexString;
        
	        pinCipherTag = "DF28";
        
	        pinCipherValue = ByteUtil.bytesToHexString(baos.toByteArray());
	        pinCipherLength = ByteUtil.toHex(pinCipherValue.length()/2);
	        hexString = pinCipherTag + pinCipherLength + pinCipherValue;

	        CommandHandler.clearPendingState(0);
	        CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.PIN_ENTRY_RESULT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }
}
