/*
 * Requests the EMV report list with a GET_EMV_REPORT_LIST frame that has no payload, or delegates
 * to the swipe controller when one is set.
 */
package com.bbpos.command;

/** Task of getting EMV report list. */
final class GetEmvReportListTask implements Runnable {
    GetEmvReportListTask(AudioRouting audioRouting) {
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

        // An unready audio link is waited on once. If it is still unready and no swipe controller
        // was set meanwhile, the task returns without any error report.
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
            BBDeviceController.emvSwipeController.getEmvReportList();
            return;
        }

        // Retries start from zero, and the frame stays in pendingFrame after the send.
        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(
                CommandCode.GET_EMV_REPORT_LIST, (byte) 0, (byte) 0, null);
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
