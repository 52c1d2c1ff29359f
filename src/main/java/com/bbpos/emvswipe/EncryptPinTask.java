/*
 * Sends a PIN and PAN to the reader for encryption after a successful firmware version request. In
 * USB mode both raw strings go to emvController.startPinEntryTable under the keys "pin" and "pan".
 * Otherwise they are right-padded with zeros and converted to bytes. They are then sent as command
 * 64 behind the command header, each preceded by its prefix byte.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EncryptPinTask implements Runnable {
    private EmvSwipeDriver controller;
    private final String pinValue;
    private final String panValue;
    private final int panPrefix;
    private final int pinPrefix;

    EncryptPinTask(EmvSwipeDriver controller, String pinValue, String panValue, int panPrefix, int pinPrefix) {
        this.controller = controller;
        this.pinValue = pinValue;
        this.panValue = panValue;
        this.panPrefix = panPrefix;
        this.pinPrefix = pinPrefix;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            Hashtable options = new Hashtable();
            options.put("pin", pinValue);
            options.put("pan", panValue);
            EmvSwipeDriver.emvController.startPinEntryTable(options);
        }
        else {
            String pan = panValue;
            String pin = pinValue;
            // Sent padded, so the PAN and PIN fields have a fixed size and an odd length decodes.
            while (pan.length() < 20) {
                pan = pan + "0";
            }
            while (pin.length() < 12) {
                pin = pin + "0";
            }

            byte[] panData = HexUtil.hexToBytes(pan);
            byte[] pinData = HexUtil.hexToBytes(pin);

            EmvSwipeDriver.responseHandler.reset();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Field order is header, PAN prefix, PAN, PIN prefix, PIN. write(int) keeps only the
            // low 8 bits of each prefix. PinBlockTask sends the same command with the PIN first
            // and no padding.
            baos.write(Constants.COMMAND_HEADER);
            baos.write(panPrefix);
            baos.write(panData, 0, panData.length);
            baos.write(pinPrefix);
            baos.write(pinData, 0, pinData.length);
            if(!controller.sendCommand(new DeviceCommand((byte) 64, baos.toByteArray()))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
