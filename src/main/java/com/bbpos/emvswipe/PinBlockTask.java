/*
 * Sends an already formed PIN and PAN to the reader as command 64 after a successful firmware
 * version request. In USB mode only the caller's options table is passed to
 * emvController.startPinEntryTable, and the pin, pan and prefix fields are not used.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class PinBlockTask implements Runnable {
    private EmvSwipeDriver controller;
    private final Hashtable options;
    private final String pin;
    private final String pan;
    private final int pinPrefix;
    private final int panPrefix;

    PinBlockTask(EmvSwipeDriver controller, Hashtable options, String pin, String pan, int pinPrefix, int panPrefix) {
        this.controller = controller;
        this.options = options;
        this.pin = pin;
        this.pan = pan;
        this.pinPrefix = pinPrefix;
        this.panPrefix = panPrefix;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.startPinEntryTable(options);
        }
        else {
            // The hex strings are converted as given, with no padding, so their lengths set the
            // field sizes in the payload.
            byte[] pinData = HexUtil.hexToBytes(pin);
            byte[] panData = HexUtil.hexToBytes(pan);

            EmvSwipeDriver.responseHandler.reset();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(Constants.COMMAND_HEADER);
            // The PIN comes before the PAN here, the reverse of EncryptPinTask's order for the
            // same command number.
            baos.write(pinPrefix);
            baos.write(pinData, 0, pinData.length);
            baos.write(panPrefix);
            baos.write(panData, 0, panData.length);
            if(!controller.sendCommand(new DeviceCommand((byte) 64, baos.toByteArray()))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
