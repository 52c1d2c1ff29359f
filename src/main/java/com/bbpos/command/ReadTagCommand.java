/*
 * Reads one terminal setting, identified by its tag, from the device. After the shared link and
 * readiness checks, the request goes to the emvSwipeController if one is present. Otherwise the
 * tag must be hex, must parse as a single tag, and must be on a fixed allow-list. An allowed tag
 * is sent under DF0A in a READ_TAG frame; any other tag is answered locally with
 * TAG_NOT_ALLOWED_TO_ACCESS and nothing is sent.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;
import com.bbpos.command.BBDeviceController.TerminalSettingResult;

import java.util.List;

final class ReadTagCommand implements Runnable {
	private final String tagHexString;

	ReadTagCommand(AudioRouting commandHandler, String tagHexString) {
		this.tagHexString = tagHexString;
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
        	BBDeviceController.emvSwipeController.readTerminalSetting(tagHexString);
        } else {

            String hexString;
            List<String> tagHexStringList;
            
            // Unlike the data commands, null is not replaced with an empty string here; the input
            // goes straight to the hex check.
            if (!ByteUtil.isHex(tagHexString)) {
            	AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "Invalid HEX string");
            	return;
            }

            tagHexStringList = ByteUtil.parseTagList(tagHexString);
            
            // The multiple-tag check comes first, so input holding two tags is rejected even if
            // each tag alone is allowed. The allow-list holds fourteen tags, each compared
            // case-insensitively with the whole input.
            if (tagHexStringList.size() > 1) {
            	AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "Multiple Tags");
            } else if (tagHexString.equalsIgnoreCase("9F01") || tagHexString.equalsIgnoreCase("9F1A") ||
            		tagHexString.equalsIgnoreCase("5F2A") || tagHexString.equalsIgnoreCase("5F36") || 
            		tagHexString.equalsIgnoreCase("9F4E") || tagHexString.equalsIgnoreCase("9F16") || 
            		tagHexString.equalsIgnoreCase("9F1C") ||
            		tagHexString.equalsIgnoreCase("DF8238") || tagHexString.equalsIgnoreCase("DF8272") ||
            		tagHexString.equalsIgnoreCase("DF8273") || tagHexString.equalsIgnoreCase("DF8274") ||
            		tagHexString.equalsIgnoreCase("DF8275") || tagHexString.equalsIgnoreCase("DF8276") ||
            		tagHexString.equalsIgnoreCase("DF8277")) {
            	// allowed tag
            	
            	hexString = "";

                // Matching ignores case, but the tag is sent in the caller's case: "9f1a" becomes
                // "DF0A" + intToHex(2) + "9f1a".
                hexString += "DF0A" + ByteUtil.intToHex(tagHexString.length()/2) + tagHexString;

                AudioRouting.setRetryCount(0);
                AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(hexString));
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
            } else {
            	// A disallowed tag is reported through the terminal-setting callback, not as an
            	// error code.
            	AudioRouting.controller.notifyTerminalSetting(TerminalSettingResult.TAG_NOT_ALLOWED_TO_ACCESS, "");
            }
        }
    }
}
