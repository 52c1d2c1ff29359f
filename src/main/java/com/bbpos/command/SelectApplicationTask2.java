/*
 * Starts application selection on the reader, with optional timeout and auto-select settings taken
 * from a params table. After the shared link checks it answers CMD_NOT_SUPPORT when
 * emvSwipeController is set, where the sibling tasks delegate instead. Otherwise it encodes each
 * present setting as a tagged hex field, appends the fields in a fixed order and sends the result
 * as a SELECT_APPLICATION frame.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

import java.util.Hashtable;

final class SelectApplicationTask2 implements Runnable {
    
    /**
     * Caller's table; a null table leaves the payload string empty.
     */
    private final Hashtable params;
    
    SelectApplicationTask2(AudioRouting routing, Hashtable params) {
        this.params = params;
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

            // This task hands nothing to emvSwipeController; it reports CMD_NOT_SUPPORT and sends
            // no frame.
            if (BBDeviceController.emvSwipeController != null) {
                AudioRouting.controller.reportErrorCode(ErrorCode.CMD_NOT_SUPPORT, "");
            } else {
                String payload = "";
                Object value = null;
                
                // No whole-table validateInput call is made here, so each value is checked only by
                // encodeTag.
                if (params != null) {
                    try {
                        // The order is checkCardTimeout, selectApplicationTimeout, then
                        // autoSelectApplication; missing keys are skipped, so any subset of them
                        // can be sent.
                        value = params.get("checkCardTimeout");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF60");
                            // A value that encodeTag cannot encode stops the whole command with
                            // INPUT_INVALID, even if earlier fields were already encoded.
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        value = params.get("selectApplicationTimeout");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF64");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                        
                        value = params.get("autoSelectApplication");
                        if (value != null) {
                            String field = ByteUtil.encodeTag(value, "DF23");
                            if (field == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            } else {
                                payload = new StringBuilder(String.valueOf(payload)).append(field).toString();
                            }
                        }
                    } catch (Exception ex) {
                        // An exception from reading or encoding any entry is reported as
                        // INPUT_INVALID, and nothing is sent.
                        AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                }
                
                // The retry count is reset and the frame is stored in pendingFrame before it is
                // sent.
                AudioRouting.setRetryCount(0);
                AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.SELECT_APPLICATION, (byte) 0, (byte) 0, ByteUtil.hexToBytes(payload));
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
            }
        }
    }
}
