/*
 * Builds and sends an ENCRYPT_PIN request. run() checks the shared link and connection, then
 * either passes the whole parameter table to the swipe controller or builds a payload itself. To
 * build it, each recognised key is turned into a TLV by ByteUtil.encodeTag and the results are
 * joined into one hex string for the frame. Any field that fails to encode, or any exception,
 * reports INPUT_INVALID and sends nothing.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

import java.util.Hashtable;

/**
 * Builds the PIN encryption request from the optional entries in the parameter table.
 */
final class EncryptPinCommand implements Runnable {
	/**
	 * The table is a raw Hashtable; it may be null, and its values are handed to encodeTag without
	 * any type check here.
	 */
	private final Hashtable params;

	EncryptPinCommand(AudioRouting commandHandler, Hashtable params) {
		// Only the reference is kept, so entries added to the table before run() executes are
		// still picked up.
		this.params = params;
	}

    @Override
    public final void run() {

        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // A dead connection is answered with notifyReady, and neither the swipe controller nor the
        // link is used.
        if (!AudioRouting.controller.isConnectionAlive()) {
        	AudioRouting.controller.notifyReady();
            return;
        }
        else
        if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO) {
            if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                // The link gets one wait; if it is still not ready and no swipe controller exists,
                // the request is dropped silently.
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null)
                    return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
        	// The swipe controller gets the table exactly as given, including null or unrecognised
        	// keys.
        	BBDeviceController.emvSwipeController.encryptPin(params);
        } else {
        	// Starts empty, so a table with none of the known keys still yields a frame built from
        	// an empty hex string.
        	String hexString = "";
        	
        	// A null table is not an error: the frame is sent with an empty payload.
        	if (params != null) {
        	// Exceptions thrown while reading the table or encoding a value end the command with
        	// the same INPUT_INVALID report as a null field.
        	try {
            	Object value;
            	String field;
            	
            	// Each known key adds its own TLV in a fixed order: pin, pan, randomNumber,
            	// encPinKey, encDataKey, encMacKey. Keys that are missing are skipped.
            	if ((value = params.get("pin")) != null) {
            		field = ByteUtil.encodeTag(value, "DF28");
            		// A value that cannot be encoded aborts the whole command, so a partial
            		// request is never sent.
            		if (field != null) {
            			hexString += field;
            		} else {
            			AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("pan")) != null) {
            		field = ByteUtil.encodeTag(value, "DF03");
            		if (field != null) {
            			hexString += field;
            		} else {
            			AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("randomNumber")) != null) {
            		field = ByteUtil.encodeTag(value, "CA");
            		if (field != null) {
            			hexString += field;
            		} else {
            			AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	// The three key entries use three-byte tags, DF8254 to DF8256, unlike the shorter
            	// tags above.
            	if ((value = params.get("encPinKey")) != null) {
            		field = ByteUtil.encodeTag(value, "DF8254");
            		if (field != null) {
            			hexString += field;
            		} else {
            			AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("encDataKey")) != null) {
            		field = ByteUtil.encodeTag(value, "DF8255");
            		if (field != null) {
            			hexString += field;
            		} else {
            			AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
            	
            	if ((value = params.get("encMacKey")) != null) {
            		field = ByteUtil.encodeTag(value, "DF8256");
            		if (field != null) {
            			hexString += field;
            		} else {
            			AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            			return;
            		}
            	}
			} catch (Exception e) {
            	AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
    			return;
			}
        	}
        	
	        // The retry count is reset and the frame is stored in pendingFrame before it goes out
	        // on the link.
	        AudioRouting.setRetryCount(0);
	        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.ENCRYPT_PIN, (byte) 0, (byte) 0, ByteUtil.hexToBytes(hexString));
	        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
        }
    }
}
