/*
 * Sends the CANCEL_CHECK_CARD command, or delegates to the swipe controller when one is set.
 * Before sending, a missing link reports an error and a dead connection only signals ready. An
 * unready audio link is waited on once, and the task is dropped silently if it is still not ready.
 */
package com.bbpos.command;

/** Task of cancelling a pending card check. */
final class CancelCheckCardTask implements Runnable {
    CancelCheckCardTask(AudioRouting audioRouting) {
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
            BBDeviceController.emvSwipeController.cancelCheckCard();
            return;
        }

        String tlv = "";
        // The value is CANCEL_CHECK_CARD_VALUE as hex. The length is half the hex character count,
        // so a one-byte value gives length 1.
        String data = ByteUtil.bytesToHex(CommandCode.CANCEL_CHECK_CARD_VALUE);
        tlv += "DF59" + ByteUtil.intToHex(data.length() / 2) + data;

        // Retries are reset, then the frame is kept in pendingFrame before it is sent.
        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(
                CommandCode.CANCEL_CHECK_CARD, (byte) 0, (byte) 0,
                ByteUtil.hexToBytes(tlv));
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
