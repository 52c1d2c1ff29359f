/*
 * Starts a card check with caller-supplied options after a successful firmware version request. In
 * USB mode each non-null option is put into a Hashtable for emvController.checkCard. On the serial
 * path only the timeout, order ID and random number are sent, as command 122. The mode, card
 * timeout, keys and amount are not used there.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.BBDeviceController.CardInputMode;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartCheckCardWithOptionsTask implements Runnable {
    private EmvSwipeDriver controller;
    private final CardInputMode checkCardMode;
    private final String checkCardTimeout;
    private final String orderId;
    private final int timeout;
    private final String randomNumber;
    private final String encPinKey;
    private final String encDataKey;
    private final String encMacKey;
    private final String amount;

    StartCheckCardWithOptionsTask(EmvSwipeDriver controller, CardInputMode mode, String checkCardTimeout, String orderId, String randomNumber, String encPinKey, String encDataKey, String encMacKey, String amount, int timeout) {
        this.controller = controller;
        this.checkCardMode = mode;
        this.checkCardTimeout = checkCardTimeout;
        this.orderId = orderId;
        this.timeout = timeout;
        this.randomNumber = randomNumber;
        this.encPinKey = encPinKey;
        this.encDataKey = encDataKey;
        this.encMacKey = encMacKey;
        this.amount = amount;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            Hashtable options = new Hashtable();
            // Each option is checked for null because Hashtable.put throws NullPointerException on
            // a null value. Options left out are simply absent from the table.
            if (checkCardMode != null) {
                options.put("checkCardMode", checkCardMode);
            }
            if (checkCardTimeout != null) {
                options.put("checkCardTimeout", checkCardTimeout);
            }
            if (orderId != null) {
                // The order ID is stored under the key "orderID", with a capital ID unlike the
                // field name.
                options.put("orderID", orderId);
            }
            if (randomNumber != null) {
                options.put("randomNumber", randomNumber);
            }
            if (encPinKey != null) {
                options.put("encPinKey", encPinKey);
            }
            if (encDataKey != null) {
                options.put("encDataKey", encDataKey);
            }
            if (encMacKey != null) {
                options.put("encMacKey", encMacKey);
            }
            if (amount != null) {
                options.put("amount", amount);
            }
            EmvSwipeDriver.emvController.checkCard(options);
        }
        else {
            EmvSwipeDriver.responseHandler.reset();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(Constants.COMMAND_HEADER);
            // The int timeout is sent as two bytes, high then low. 300 gives 0x01 0x2C, and bits
            // above the low 16 are dropped.
            baos.write((byte) (timeout >> 8));
            baos.write((byte) timeout);
            // Order ID and random number each go as a one-byte length followed by their bytes, or
            // a single 0 byte when null. A 4-byte order ID gives 0x04 and then its 4 bytes. A
            // length over 255 keeps only its low 8 bits.
            if (orderId != null) {
                byte[] bytes = HexUtil.hexToBytes(orderId);
                baos.write(bytes.length);
                baos.write(bytes, 0, bytes.length);
            }
            else {
                baos.write(0);
            }
            if (randomNumber != null) {
                byte[] bytes = HexUtil.hexToBytes(randomNumber);
                baos.write(bytes.length);
                baos.write(bytes, 0, bytes.length);
            }
            else {
                baos.write(0);
            }

            // SwipeOrInsertTask also sends command 122, but with only the header.
            if(!controller.sendCommand(new DeviceCommand((byte) 122, baos.toByteArray()))) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
