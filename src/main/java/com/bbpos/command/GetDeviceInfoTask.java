/*
 * Requests device information by sending a GET_DEVICE_INFO frame that lists the tags to be
 * returned. run performs the shared link checks and delegates to emvSwipeController when it is
 * set. Otherwise it builds the tag list, wraps it in one outer tagged field and sends it. After
 * sending it clears deviceInfoPending and extendedInfo in AudioRouting, whereas
 * GetDeviceInfoWithFlagTask sets extendedInfo to true.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class GetDeviceInfoTask implements Runnable {
    
    GetDeviceInfoTask(AudioRouting routing) {
    }
    
    @Override
    public final void run() {
    	
        // No link gives COMM_LINK_UNINITIALIZED and a dead link gives notifyReady; neither sends a
        // frame.
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
        } else {
            // Waiting happens only on an audio link that is not ready and with no
            // emvSwipeController; if the link is still not ready afterwards and no controller has
            // appeared, run returns silently.
            if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO && !AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                    return;
                }
            }

            if (BBDeviceController.emvSwipeController != null) {
                BBDeviceController.emvSwipeController.getDeviceInfo();
            } else {
                // Builds a bare list of tag names, each appended with no length or value; the
                // order here is the order the reader receives them.
                String s = "";
                s = new StringBuilder(String.valueOf(s)).append("D3").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF12").toString();
                s = new StringBuilder(String.valueOf(s)).append("D7").toString();
                s = new StringBuilder(String.valueOf(s)).append("D6").toString();
                s = new StringBuilder(String.valueOf(s)).append("D8").toString();
                s = new StringBuilder(String.valueOf(s)).append("D9").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF8239").toString();
                s = new StringBuilder(String.valueOf(s)).append("DA").toString();
                s = new StringBuilder(String.valueOf(s)).append("DB").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF05").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF06").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF07").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF31").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF3F").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF40").toString();
                s = new StringBuilder(String.valueOf(s)).append("D4").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF5D").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF5E").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF25").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF10").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF0F").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF826E").toString();
                s = new StringBuilder(String.valueOf(s)).append("DF8328").toString();
                // The 23 tags total 82 hex characters, so the outer DF0A field gets length
                // intToHex(41) followed by the list; the length passed is s.length()/2, the byte
                // count.
                s = new StringBuilder("").append("DF0A").append(ByteUtil.intToHex(s.length() / 2)).append(s).toString();
                
                AudioRouting.setRetryCount(0);
                AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.GET_DEVICE_INFO, (byte) 0, (byte) 0, ByteUtil.hexToBytes(s));
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
                // Both flags are written after sendFrame returns, so a run that reaches here
                // leaves extendedInfo false.
                AudioRouting.deviceInfoPending = false;
                AudioRouting.extendedInfo = false;
            }
        }
    }
}
