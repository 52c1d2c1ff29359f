/*
 * Sets the device clock from a 12-character string of decimal digits. After the shared link and
 * readiness checks, the string goes unchanged to the emvSwipeController if one is present.
 * Otherwise each digit pair becomes one byte, and the six bytes are sent under tag DF04 in a
 * TERMINAL_TIME frame with the retry count reset.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class TerminalTimeCommand implements Runnable {
	private final String time;

	TerminalTimeCommand(AudioRouting commandHandler, String time) {
		this.time = time;
	}

    @Override
    public final void run() {

        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!AudioRouting.controller.isConnectionAlive()) {
        	AudioRouting.controller.notifyReady();
            return;
        }
        else
        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	BBDeviceController.emvSwipeController.sendTerminalTime(time);
        } else {
        	// Exactly 12 characters are required, so the pair loop fills all six bytes.
        	if (time.length() != 12) {
        		AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
        		return;
        	}
        
        	byte[] terminalTime;
        
        	try {
    	    	terminalTime = new byte[time.length()/2];
    	    	
    	    	// each two decimal digits become one byte
    	    	for (int i = 0; i < time.length()-1; i+=2) {
    	    		// Each pair is parsed as decimal, not hex: "59" becomes byte 0x3B (59), not
    	    		// 0x59. A pair that is not a number throws NumberFormatException, which is
    	    		// caught below and reported as INPUT_INVALID.
    	    		terminalTime[i/2] = (byte) Integer.parseInt(time.substring(i,i+2));
    	    	}
        	} catch (Exception e) {
        		AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
        		return;
        	}
    	    	
	        String terminalTimeTag = "";
	        String terminalTimeValue;
	        String terminalTimeLength;
	        String hexString;
	        
	        terminalTimeTag = "DF04";
	        
	        terminalTimeValue = ByteUtil.bytesToHex(terminalTime);
	        // The value is always six bytes here, so the length field is intToHex(6).
	        terminalTimeLength = ByteUtil.intToHex(terminalTimeValue.length()/2);
	        hexString = terminalTimeTag + terminalTimeLength + terminalTimeValue;
	        
		    AudioRouting.setRetryCount(0);
		    AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.TERMINAL_TIME, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
		    AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }
}
