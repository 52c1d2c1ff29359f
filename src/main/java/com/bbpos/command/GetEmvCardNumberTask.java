/*
 * Requests only the card number by sending the same GET_EMV_CARD_DATA frame as GetEmvCardDataTask,
 * with readCardNumberOnly set. When a swipe controller is set, its number call is used instead.
 */
package com.bbpos.command;

/** Task of getting EMV card number only. */
final class GetEmvCardNumberTask implements Runnable {
    GetEmvCardNumberTask(AudioRouting audioRouting) {
    }

    @Override
    public final void run() {
        // Checks run in order and each one stops the task: no link reports an error, and a dead
        // connection only signals ready.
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
            BBDeviceController.emvSwipeController.getEmvCardNumber();
            return;
        }

        // The flag is set before the frame is sent, and it is the only difference from the full
        // card-data request.
        AudioRouting.readCardNumberOnly = true;
        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(
                CommandCode.GET_EMV_CARD_DATA, (byte) 0, (byte) 0, null);
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
