/*
 * Requests EMV card data with a GET_EMV_CARD_DATA frame that has no payload, or delegates to the
 * swipe controller when one is set. Before that, it checks that the link exists, is alive and, for
 * audio, is ready.
 */
package com.bbpos.command;

/** Task of requesting EMV card data. */
final class GetEmvCardDataTask implements Runnable {
    GetEmvCardDataTask(AudioRouting audioRouting) {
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
            BBDeviceController.emvSwipeController.getEmvCardData();
            return;
        }

        // GetEmvCardNumberTask sends the same command. The two differ only in this flag, which is
        // false here for full card data.
        AudioRouting.readCardNumberOnly = false;
        AudioRouting.setRetryCount(0);
        // There is no payload: a null data array serializes with a zero length field.
        AudioRouting.pendingFrame = new ProtocolFrame(
                CommandCode.GET_EMV_CARD_DATA, (byte) 0, (byte) 0, null);
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
