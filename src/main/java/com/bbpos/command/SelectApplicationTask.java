/*
 * Builds a SELECT_APPLICATION frame from an optional settings table and sends it, after confirming
 * that the link exists, is alive and, for audio, is ready. The three keys and tags read here match
 * CheckCardOptionsTask exactly; only the command code differs. Each present value is encoded and
 * appended in a fixed order. Any failed encoding or exception reports INPUT_INVALID and sends
 * nothing.
 */
package com.bbpos.command;

import java.util.ArrayList;
import java.util.Hashtable;

/** Task of sending the select-application command with the given options. */
final class SelectApplicationTask implements Runnable {
    /**
     * Null means no settings, and the frame goes out with an empty TLV string.
     */
    private final Hashtable options;

    SelectApplicationTask(AudioRouting audioRouting, Hashtable options) {
        this.options = options;
    }

    @Override
    public final void run() {
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(
                    BBDeviceController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        // A dead connection is not an error here: the controller is only told it is ready, and
        // nothing is sent.
        if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
            return;
        }

        if (AudioRouting.commLink.getConnectionType() == BBDeviceController.ConnectionType.AUDIO
                && !AudioRouting.commLink.ready
                && BBDeviceController.emvSwipeController == null) {
            AudioRouting.commLink.waitForReady();

            if (!AudioRouting.commLink.ready
                    && BBDeviceController.emvSwipeController == null) {
                return;
            }
        }

        // Swipe-controller setups have no equivalent, so CMD_NOT_SUPPORT is reported.
        if (BBDeviceController.emvSwipeController != null) {
            AudioRouting.controller.reportErrorCode(
                    BBDeviceController.ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        String tlv = "";

        // Holds each encoded tag in turn. A null from encodeTag marks a value it could not encode.
        String data = null;
        if (options != null) {
            try {
                Object item = null;

                // For example, with only selectApplicationTimeout present, the TLV holds just the
                // DF64 entry; absent keys add nothing.
                item = options.get("checkCardTimeout");
                if (item != null) {
                    data = ByteUtil.encodeTag(item, "DF60");
                    if (data == null) {
                        AudioRouting.controller
                                .reportErrorCode(
                                        BBDeviceController.ErrorCode.INPUT_INVALID,
                                        "");
                        return;
                    }
                    tlv += data;
                }

                item = options.get("selectApplicationTimeout");
                if (item != null) {
                    data = ByteUtil.encodeTag(item, "DF64");
                    if (data == null) {
                        AudioRouting.controller
                                .reportErrorCode(
                                        BBDeviceController.ErrorCode.INPUT_INVALID,
                                        "");
                        return;
                    }
                    tlv += data;
                }

                item = options.get("autoSelectApplication");
                if (item != null) {
                    data = ByteUtil.encodeTag(item, "DF23");
                    if (data == null) {
                        AudioRouting.controller
                                .reportErrorCode(
                                        BBDeviceController.ErrorCode.INPUT_INVALID,
                                        "");
                        return;
                    }
                    tlv += data;
                }
            } catch (Exception e) {
                // Any exception while reading or encoding the table ends the task the same way as
                // a rejected value.
                AudioRouting.controller
                        .reportErrorCode(BBDeviceController.ErrorCode.INPUT_INVALID,
                                "");
                return;
            }
        }

        // A new empty result list is installed before the frame is sent.
        AudioRouting.pendingResults = new ArrayList<Hashtable<String, Object>>();

        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(
                CommandCode.SELECT_APPLICATION, (byte) 0, (byte) 0,
                ByteUtil.hexToBytes(tlv));
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
