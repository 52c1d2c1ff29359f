/*
 * Sends the BYPASS_PIN command to the reader, or hands it to the swipe controller when one is set.
 * Checks run in order. A missing link reports an error. A dead connection only signals ready. An
 * audio link that is not ready is waited on once, and the task is dropped silently if it is still
 * not ready.
 */
package com.bbpos.command;

/** Task of bypassing PIN entry. */
final class BypassPinTask implements Runnable {
    BypassPinTask(AudioRouting audioRouting) {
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

        if (AudioRouting.commLink.getConnectionType() == BBDeviceController.ConnectionType.AUDIO
                && !AudioRouting.commLink.ready
                && BBDeviceController.emvSwipeController == null) {
            AudioRouting.commLink.waitForReady();

            if (!AudioRouting.commLink.ready
                    && BBDeviceController.emvSwipeController == null) {
                return;
            }
        }

        if (BBDeviceController.emvSwipeController != null) {
            BBDeviceController.emvSwipeController.bypassPinEntry();
            return;
        }

        // The DF28 tag carries an empty value, so its length field encodes 0 bytes.
        String tlv = "";
        String data = "";
        tlv += "DF28" + ByteUtil.intToHex(data.length() / 2) + data;

        // The retry count goes back to zero before the frame is stored in pendingFrame and sent.
        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.BYPASS_PIN,
                (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
