/*
 * Powers off the ICC by sending a POWER_OFF_ICC frame with no payload, or delegates to the swipe
 * controller when one is set.
 */
package com.bbpos.command;

/** Task of powering off the ICC. */
final class PowerOffIccTask implements Runnable {
    PowerOffIccTask(AudioRouting audioRouting) {
    }

    @Override
    public final void run() {
        // Each precondition ends the task if it fails. The link must exist, or an error is
        // reported. The connection must be alive, or only ready is signalled. An audio link must
        // become ready.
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
            BBDeviceController.emvSwipeController.powerOffIcc();
            return;
        }

        // The retry count is reset before the new frame replaces pendingFrame.
        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.POWER_OFF_ICC,
                (byte) 0, (byte) 0, null);
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
