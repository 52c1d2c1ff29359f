/*
 * Requests one EMV report named by a caller-supplied hex string, which is sent under tag DF24 in a
 * GET_EMV_REPORT frame. When a swipe controller is set, the string is passed to it instead.
 */
package com.bbpos.command;

/** Task of getting EMV report. */
final class GetEmvReportTask implements Runnable {
    /**
     * Hex text, two characters per byte.
     */
    private final String hexData;

    GetEmvReportTask(AudioRouting audioRouting, String hexData) {
        this.hexData = hexData;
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

        // The swipe controller gets the raw string before the hex check, so validation applies
        // only to the frame path.
        if (BBDeviceController.emvSwipeController != null) {
            BBDeviceController.emvSwipeController.getEmvReport(this.hexData);
            return;
        }

        // Input that is not hex reports INPUT_INVALID and sends nothing.
        if (!ByteUtil.isHex(this.hexData)) {
            AudioRouting.controller.reportErrorCode(BBDeviceController.ErrorCode.INPUT_INVALID, "Invalid HEX string");
            return;
        }

        String tlv = "";
        String data = this.hexData;
        // The length is half the character count. For example, "0A1B" gives length 2 followed by
        // the two value bytes.
        tlv += "DF24" + ByteUtil.intToHex(data.length() / 2) + data;

        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.GET_EMV_REPORT,
                (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
