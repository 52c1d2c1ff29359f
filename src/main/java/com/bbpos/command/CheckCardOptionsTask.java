/*
 * Builds a CHECK_CARD_OPTIONS frame from an optional table of settings and sends it, after the
 * same readiness checks as the other tasks. Three keys are read in a fixed order, and each is
 * encoded under its own tag and appended. The TLV order is therefore checkCardTimeout,
 * selectApplicationTimeout, then autoSelectApplication. Any value that cannot be encoded, or any
 * exception while encoding, reports INPUT_INVALID and sends nothing. A fresh result list is
 * installed before the frame goes out.
 */
package com.bbpos.command;

import java.util.ArrayList;
import java.util.Hashtable;

/** Task of sending the check-card command with the given options. */
final class CheckCardOptionsTask implements Runnable {
    /**
     * May be null, in which case the frame is sent with no TLV entries.
     */
    private final Hashtable options;

    CheckCardOptionsTask(AudioRouting audioRouting, Hashtable options) {
        this.options = options;
    }

    @Override
    public final void run() {
        if (AudioRouting.commLink == null) {
            AudioRouting.controller.reportErrorCode(
                    BBDeviceController.ErrorCode.COMM_LINK_UNINITIALIZED, "");
            return;
        }

        if (!AudioRouting.controller.isConnectionAlive()) {
            AudioRouting.controller.notifyReady();
            return;
        }

        // Only an audio link that is not ready blocks here. If waiting does not help and no swipe
        // controller was set meanwhile, the task ends without reporting anything.
        if (AudioRouting.commLink.getConnectionType() == BBDeviceController.ConnectionType.AUDIO
                && !AudioRouting.commLink.ready
                && BBDeviceController.emvSwipeController == null) {
            AudioRouting.commLink.waitForReady();

            if (!AudioRouting.commLink.ready
                    && BBDeviceController.emvSwipeController == null) {
                return;
            }
        }

        // This command has no swipe-controller path, so that case reports CMD_NOT_SUPPORT instead
        // of delegating.
        if (BBDeviceController.emvSwipeController != null) {
            AudioRouting.controller.reportErrorCode(
                    BBDeviceController.ErrorCode.CMD_NOT_SUPPORT, "");
            return;
        }

        String tlv = "";

        String data = null;
        if (options != null) {
            try {
                Object item = null;

                // An absent key is skipped. A present key whose value encodeTag rejects, by
                // returning null, aborts the whole command.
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
                AudioRouting.controller
                        .reportErrorCode(BBDeviceController.ErrorCode.INPUT_INVALID,
                                "");
                return;
            }
        }

        // The list is replaced before sending, so each run starts with an empty result list.
        AudioRouting.pendingResults = new ArrayList<Hashtable<String, Object>>();

        // The retry count is zeroed before the frame is stored and sent.
        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(
                CommandCode.CHECK_CARD_OPTIONS, (byte) 0, (byte) 0,
                ByteUtil.hexToBytes(tlv));
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
