package com.bbpos.command;

import com.bbpos.command.EmvController.ConnectionType;
import com.bbpos.command.EmvController.ErrorCode;
import com.bbpos.command.EmvController.TerminalSettingStatus;

import java.util.List;

/**
 * Reads one terminal setting tag from the reader, limited to a fixed set of tags.
 */
final class ReadTagCommand implements Runnable {
	private final String tagHexString;

	ReadTagCommand(CommandHandler commandHandler, String tagHexString) {
		this.tagHexString = tagHexString;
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
        	EmvController.emvSwipeController.readTerminalSetting(tagHexString);
        } else {

            String hexString;
            List<String> tagHexStringList;
            
            // Only the direct frame path validates the tag; the swipe controller receives the raw
            // string unchecked.
            if (!ByteUtil.isHexString(tagHexString)) {
            	CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "Invalid HEX string");
            	return;
            }

            tagHexStringList = ByteUtil.parseTagList(tagHexString);
            
            // A request for several tags is rejected, because the frame carries one tag inside a
            // single DF0A wrapper.
            if (tagHexStringList.size() > 1) {
            	CommandHandler.controller.reportError(ErrorCode.INPUT_INVALID, "Multiple Tags");
            } else if (tagHexString.equalsIgnoreCase("9F01") || tagHexString.equalsIgnoreCase("9F1A") ||
            		tagHexString.equalsIgnoreCase("5F2A") || tagHexString.equalsIgnoreCase("5F36") || 
            		tagHexString.equalsIgnoreCase("9F4E") || tagHexString.equalsIgnoreCase("9F16") || 
            		tagHexString.equalsIgnoreCase("9F1C") ||
            		tagHexString.equalsIgnoreCase("DF8238") || tagHexString.equalsIgnoreCase("0xDF8272") ||
            		tagHexString.equalsIgnoreCase("0xDF8273") || tagHexString.equalsIgnoreCase("0xDF8274") ||
            		tagHexString.equalsIgnoreCase("0xDF8275") || tagHexString.equalsIgnoreCase("0xDF8276") ||
            		tagHexString.equalsIgnoreCase("0xDF8277")) {
            	// allowed tag
            	
            	hexString = "";

                // Wraps the tag as a DF0A TLV whose length is counted in bytes, e.g. "9F1A" gives
                // "DF0A029F1A".
                hexString += "DF0A" + ByteUtil.toHex(tagHexString.length()/2) + tagHexString;

                CommandHandler.clearPendingState(0);
                CommandHandler.pendingFrame = new ProtocolFrame(CommandCode.READ_TAG, (byte) 0x00, (byte) 0x00, ByteUtil.hexToBytes(hexString));
                CommandHandler.link.send(CommandHandler.pendingFrame);
            } else {
            	// Any tag outside the list is refused with a status report rather than an error.
            	CommandHandler.controller.reportTerminalSettingStatus(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_ACCESS, "");
            }
        }
    }
}
