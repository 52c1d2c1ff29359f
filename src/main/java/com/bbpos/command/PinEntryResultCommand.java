/*
 * Delivers an entered PIN to the device. After the shared link and readiness checks, the PIN goes
 * to the emvSwipeController when one exists. Otherwise it must be 4 to 12 decimal digits. It is
 * then encoded as one byte per digit under tag DF28 and sent as a PIN_ENTRY_RESULT frame, with the
 * retry count reset and the frame stored as pending.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

final class PinEntryResultCommand implements Runnable {
	private final String pin;
	/**
	 * Kept only so a rejected PIN can be passed back through handleInvalidPin.
	 */
	private AudioRouting owner;

	PinEntryResultCommand(AudioRouting commandHandler, String pin) {
		owner = commandHandler;
		this.pin = pin;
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
        	BBDeviceController.emvSwipeController.sendPinEntryResult(pin);
        } else {
        	// sanity
        	if (!Pattern.matches("\\d{4,12}", pin)) {
            	// An invalid PIN is both reported as an error and passed to the owner's handler;
            	// nothing is sent to the device.
            	AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            	
            	owner.handleInvalidPin();
            	return;
            }
        
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
	        // one byte per PIN digit
	        for (int i = 0; i < pin.length(); ++i) {
	        	// The byte is the digit's numeric value, not its character code: "1234" gives
	        	// bytes 01 02 03 04, hex "01020304", and a length of intToHex(4).
	        	baos.write(Integer.parseInt(pin.substring(i,i+1)));
	        }
        
	        String pinCipherTag = "";
	        String pinCipherValue;
	        String pinCipherLength;
	        String hexString;
        
	        pinCipherTag = "DF28";
        
	        pinCipherValue = ByteUtil.bytesToHex(baos.toByteArray());
	        pinCipherLength = ByteUtil.intToHex(pinCipherValue.length()/2);
	        hexString = pinCipherTag + pinCipherLength + pinCipherValue;

	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.PIN_ENTRY_RESULT, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
		}
    }
}
