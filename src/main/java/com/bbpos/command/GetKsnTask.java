/*
 * Requests the KSN by sending a GET_KSN frame whose payload lists the wanted tags, or delegates to
 * the swipe controller when one is set.
 */
package com.bbpos.command;

/** Task of getting KSN. */
final class GetKsnTask implements Runnable {
    GetKsnTask(AudioRouting audioRouting) {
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
            BBDeviceController.emvSwipeController.getKsn();
            return;
        }

        String tlv = "";
        // The value holds only tag names, with no lengths or values, so the order here is the
        // order in the request.
        String data = "";
        data += "DF05";
        data += "DF06";
        data += "DF07";
        data += "D8";
        data += "DF31";
        // Four 2-byte tags plus the 1-byte D8 make 18 hex characters, so the DF0A length is 9.
        tlv += "DF0A" + ByteUtil.intToHex(data.length() / 2) + data;

        AudioRouting.setRetryCount(0);
        AudioRouting.pendingFrame = new ProtocolFrame(CommandCode.GET_KSN,
                (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv));
        AudioRouting.commLink.sendFrame(AudioRouting.pendingFrame);
    }
}
