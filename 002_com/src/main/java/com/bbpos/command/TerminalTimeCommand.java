package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;

/**
 * Sets the reader clock from a 12-digit decimal time string.
 */
final class TerminalTimeCommand implements Runnable {
	private final String time;

	TerminalTimeCommand(CommandHandler commandHandler, String time) {
		this.time = time;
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
        	EmvController.emvSwipeController.sendTerminalTime(time);
        } else {
        	// The direct path requires exactly 12 characters, which gives six bytes; a null time
        	// would throw here.
        	if (time.length() != 12) {
        		CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
        		return;
        	}
        
        	byte[] terminalTime;
        
        	try {
    	    	terminalTime = new byte[time.length()/2];
    	    	
    	    	// each two decimal digits become one byte
    	    	for (int i = 0; i < time.length()-1; i+=2) {
    	    		// Each decimal pair is stored as its binary value, not as BCD, e.g. "24"
    	    		// becomes 0x18. Non-digits make parseInt throw, and that is reported as
    	    		// invalid input.
    	    		terminalTime[i/2] = (byte) Integer.parseInt(time.substring(i,i+2));
    	    	}
        	} catch (Exception e) {
        		CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "");
        		return;
        	}
    	    	
	        String terminalTimeTag = "";
	        String terminalTimeValue;
	        String terminalTimeLength;
	        String hexString;
	        
	        terminalTimeTag = "DF04";
	        
	        terminalTimeValue = ByteUtil.bytesToHexString(terminalTime);
	        // Six bytes give the length "06", so the frame is "DF0406" followed by the six values.
	        terminalTimeLength = ByteUtil.toHex(terminalTimeValue.length()/2);
	        hexString = terminalTimeTag + terminalTimeLength + terminalTimeValue;
	        
		    CommandHandler.clearPendingState(0);
		    CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.TERMINAL_TIME, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
		    CommandHandler.link.send(CommandHandler.pendingFrame);
		}
    }
}
