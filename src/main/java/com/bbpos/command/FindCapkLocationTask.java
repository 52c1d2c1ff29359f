/*
 * Asks the reader where a CAPK is stored, keyed by optional "rid" and "index" entries of the
 * params table. run uses the same link checks as the other tasks, then delegates to
 * emvSwipeController if it is present. Otherwise it validates the table, encodes each present
 * entry as a tagged hex field, concatenates the fields and sends a FIND_CAPK_LOCATION frame.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.ErrorCode;

import java.util.Hashtable;

final class FindCapkLocationTask implements Runnable {
    
    /**
     * Table supplied by the caller; when it is null no fields are encoded and the payload stays
     * empty.
     */
    private final Hashtable params;
    
    FindCapkLocationTask(AudioRouting routing, Hashtable params) {
        this.params = params;
    }
    
    @Override
	public final void run() {
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
        } else if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
        } else {
            // On an audio link that is not ready and with no emvSwipeController, run blocks in
            // waitForReady, and if neither has changed afterwards it returns without reporting
            // anything.
            if (AudioRouting.commLink.getConnectionType() == ConnectionType.AUDIO && !AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                AudioRouting.commLink.waitForReady();
                if (!AudioRouting.commLink.ready && BBDeviceController.emvSwipeController == null) {
                    return;
                }
            }

            if (BBDeviceController.emvSwipeController != null) {
                BBDeviceController.emvSwipeController.findCAPKLocation(params);
            } else {
                // Whole-table validation runs before any field is encoded; a failure is reported
                // with the message "Invalid input".
                if (!ByteUtil.validateInput(params)) {
                    AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "Invalid input");
                    return;
                }
                
                String payload = "";

                if (params != null) {
                    try {
                        Object rid;
                        // Fields go in a fixed order, rid first and then index; an absent key is
                        // skipped, so a table with neither key yields an empty payload.
                        if ((rid = params.get("rid")) != null) {
                            String ridField;
                            // A null from encodeTag means the value could not be encoded, so the
                            // task reports INPUT_INVALID and sends nothing.
                            if ((ridField = ByteUtil.encodeTag(rid, "DF824B")) == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            payload = new StringBuilder(String.valueOf(payload)).append(ridField).toString();
                        }

                        Object index;
                        if ((index = params.get("index")) != null) {
                            String indexField;
                            if ((indexField = ByteUtil.encodeTag(index, "9F22")) == null) {
                                AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                                return;
                            }
                            payload = new StringBuilder(String.valueOf(payload)).append(indexField).toString();
                        }
                    } catch (Exception ex) {
                        // Any exception thrown while reading or encoding the entries becomes
                        // INPUT_INVALID, and no frame is sent.
                        AudioRouting.controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                        return;
                    }
                }
                
                // The retry count is reset and the frame is stored in pendingFrame before sending.
                AudioRouting.setRetryCount(0);
                AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.FIND_CAPK_LOCATION, (byte) 0, (byte) 0, ByteUtil.hexToBytes(payload));
                AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
            }
        }
    }
}
