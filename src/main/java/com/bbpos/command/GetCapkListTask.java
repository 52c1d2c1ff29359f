/*
 * Asks the reader for its CAPK list. After the shared link checks it delegates to
 * emvSwipeController when that is set. Otherwise it records on the routing instance which
 * connection style was used, clears pendingInfo, and sends a GET_CAPK_LIST frame whose payload
 * depends on whether the link is USB.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

final class GetCapkListTask implements Runnable {
    
    /**
     * The connectionMode and pendingInfo fields written here belong to this instance, unlike the
     * static fields used for the frame.
     */
    private AudioRouting routing;
    
    GetCapkListTask(AudioRouting routing) {
        this.routing = routing;
    }
    
    @Override
	public final void run() {
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
        } else {
            if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO && !AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                    return;
                }
            }

            if (BBDeviceController.emvSwipeController != null) {
                BBDeviceController.emvSwipeController.getCAPKList();
            } else {
                AudioRouting.setRetryCount(0);
                // This branch uses AudioRouting.getConnectionType rather than the commLink call
                // above. On USB the frame carries one tagged field, and on any other link its data
                // is null.
                if (AudioRouting.getConnectionType() == ConnectionType.USB) {
                    this.routing.connectionMode = 1;
                    this.routing.pendingInfo = null;
                    
                    String tag = "DF824A";
                    String value = "00";
                    // The length is "00".length()/2 = 1, so the payload is DF824A followed by
                    // intToHex(1) and then 00.
                    byte[] bytes = ByteUtil.hexToBytes(new StringBuilder(String.valueOf(tag)).append(ByteUtil.intToHex(value.length() / 2)).append(value).toString());
                    AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0, bytes);
                } else {
                    // connectionMode 0 marks the non-USB path; pendingInfo is cleared on both
                    // paths before sending.
                    this.routing.connectionMode = 0;
                    this.routing.pendingInfo = null;
                    AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.GET_CAPK_LIST, (byte) 0, (byte) 0, null);
                }
                
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
            }
        }
    }
}
