/*
 * Runs after a successful firmware version request. In USB mode the raw index string goes to
 * emvController.startTextCommand with no hex check. On the serial path DEVICE_BUSY is reported if
 * sendCommand returns false.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

/**
 * Asks for one EMV report: wraps the application index in a DF24 TLV behind the command header
 * and sends it as command 108.
 */
final class GetEmvReportTask implements Runnable {
    private EmvSwipeDriver controller;
    private final String applicationIndex;

    GetEmvReportTask(EmvSwipeDriver controller, String applicationIndex) {
        this.controller = controller;
        this.applicationIndex = applicationIndex;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.startTextCommand(applicationIndex);
        }
        else {
            // A non-hex index is reported straight to listener.onError instead of through
            // notifyError, and no command is sent.
            if (!EmvSwipeConverter.isHex(applicationIndex)) {
                EmvSwipeDriver.listener.onError(EmvSwipeController.Error.INPUT_INVALID, "");
                return;
            }

            String tlv = applicationIndex;
            // An index of "5" becomes "05", which is one byte, giving "DF24", the encoded length
            // 1, then "05".
            if (tlv.length() % 2 != 0) {
                tlv = "0" + tlv;
            }
            tlv = "DF24" + LengthEncoder.encode(tlv.length() / 2) + tlv;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(Constants.COMMAND_HEADER);
            byte[] buffer = HexUtil.hexToBytes(tlv);
            // tlv has even length by now, so tlv.length() / 2 is the full size of buffer.
            baos.write(buffer, 0, tlv.length() / 2);

            EmvSwipeDriver.responseHandler.reset();
            if(!controller.sendCommand(new DeviceCommand((byte) 108, baos.toByteArray()))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
