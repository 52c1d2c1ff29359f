/*
 * Sends the same device-information request as GetDeviceInfoTask, except that extendedInfo in
 * AudioRouting is set to true before the frame is sent instead of being cleared after it. run
 * checks the link, waits on an unready audio link and delegates to emvSwipeController when that is
 * set. Otherwise it sends GET_DEVICE_INFO with an identical tag list and clears deviceInfoPending
 * afterwards. If both tasks are meant to ask for the same data, a change to the tag list here must
 * also be made in GetDeviceInfoTask.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class GetDeviceInfoWithFlagTask implements Runnable {
    
    GetDeviceInfoWithFlagTask(AudioRouting routing) {
    }
    
    @Override
	public final void run() {
        // A missing link is reported as COMM_LINK_UNINITIALIZED, and a dead link only triggers
        // notifyReady; neither case sets extendedInfo.
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
        } else {
            // The task blocks only for an unready audio link with no emvSwipeController, and
            // returns silently if both are unchanged after the wait.
            if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO && !AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                    return;
                }
            }

            if (BBDeviceController.emvSwipeController != null) {
                // Delegation uses getDeviceInfo, the same call GetDeviceInfoTask makes, so
                // extendedInfo is not touched on this path.
                BBDeviceController.emvSwipeController.getDeviceInfo();
            } else {
                // Tag names only, with no lengths or values; the concatenation order is the order
                // the reader receives them.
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
                // 82 hex characters of tags give intToHex(41) as the length of the outer DF0A
                // field, since s.length()/2 is the byte count.
                s = new StringBuilder("").append("DF0A").append(ByteUtil.intToHex(s.length() / 2)).append(s).toString();
                
                AudioRouting.setRetryCount(0);
                // Set before the frame is built and sent, so the flag is already true by the time
                // sendFrame runs.
                AudioRouting.extendedInfo = true;
                AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.GET_DEVICE_INFO, (byte) 0, (byte) 0, ByteUtil.hexToBytes(s));
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
                AudioRouting.deviceInfoPending = false;
            }
        }
    }
}
