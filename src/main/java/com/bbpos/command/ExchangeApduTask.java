/*
 * Sends a caller's hex APDU string to the reader and leaves the reply to arrive through
 * AudioRouting's shared static state. run checks the link and waits on an audio link if needed. It
 * then hands the APDU to emvSwipeController when that is set, or wraps it in a tagged payload and
 * sends it as an EXCHANGE_APDU frame.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class ExchangeApduTask implements Runnable {
    
    private final String apduHex;
    
    
    ExchangeApduTask(AudioRouting command, String apdu) {
        this.apduHex = apdu;
    }
    
    
    @Override
    public final void run() {
        // A missing link is reported as an error, while a link that exists but is not alive only
        // triggers notifyReady; no frame is sent in either case.
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
        } else {
            if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO && !AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                // emvSwipeController is checked again after the wait, so if it became set
                // meanwhile the task goes on and delegates instead of returning silently.
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                    return;
                }
            }

            if (BBDeviceController.emvSwipeController != null) {
                BBDeviceController.emvSwipeController.viposExchangeApdu(apduHex);
            } else {
                if (!ByteUtil.isHex(apduHex)) {
                    AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                } else {
                    // Clears any earlier response before the new frame goes out.
                    AudioRouting.pendingResponse = null;
                    
                    String data = "";
                    String tag = "DF2B";
                    // The length is the byte count, so "00A40400" (8 hex chars) gives intToHex(4);
                    // non-hex input was already rejected above.
                    String length = ByteUtil.intToHex(apduHex.length() / 2);
                    data = new StringBuilder(String.valueOf(data)).append(tag).append(length).append(apduHex).toString();
                    
                    AudioRouting.setRetryCount(0);
                    // The frame is kept in AudioRouting.pendingFrame as well as sent, and the
                    // retry count is reset to 0 just before.
                    AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.EXCHANGE_APDU, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
                    AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
                    AudioRouting.waitingForResponse = false;
                }
            }
        }
    }
}
