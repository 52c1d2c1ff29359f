/*
 * Starts a card check with options supplied by the caller. On the device-controller path each
 * non-null option goes into a table under a fixed key, so absent options are left out. On the
 * frame path the body is the count, the order ID and the random number, written after the command
 * prefix. A failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EmvSwipeDriver$105 implements Runnable {
    private final com.bbpos.device.enums.CheckCardMode val$checkCardMode;
    private final String val$checkCardTimeout;
    private final String val$orderId;
    private final String val$randomNumber;
    private final String val$encPinKey;
    private final String val$encDataKey;
    private final String val$encMacKey;
    private final String val$amount;
    private final int val$count;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$105(EmvSwipeDriver this$0, com.bbpos.device.enums.CheckCardMode checkCardMode,
                       String checkCardTimeout, String orderId, String randomNumber,
                       String encPinKey, String encDataKey, String encMacKey,
                       String amount, int count) {
        this.this$0 = this$0;
        val$checkCardMode = checkCardMode;
        val$checkCardTimeout = checkCardTimeout;
        val$orderId = orderId;
        val$randomNumber = randomNumber;
        val$encPinKey = encPinKey;
        val$encDataKey = encDataKey;
        val$encMacKey = encMacKey;
        val$amount = amount;
        val$count = count;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            Hashtable opts = new Hashtable();
            if(val$checkCardMode != null)
                opts.put("checkCardMode", val$checkCardMode);
            if(val$checkCardTimeout != null)
                opts.put("checkCardTimeout", val$checkCardTimeout);
            // The table key is spelt "orderID", even though the field is named orderId.
            if(val$orderId != null)
                opts.put("orderID", val$orderId);
            if(val$randomNumber != null)
                opts.put("randomNumber", val$randomNumber);
            if(val$encPinKey != null)
                opts.put("encPinKey", val$encPinKey);
            if(val$encDataKey != null)
                opts.put("encDataKey", val$encDataKey);
            if(val$encMacKey != null)
                opts.put("encMacKey", val$encMacKey);
            if(val$amount != null)
                opts.put("amount", val$amount);
            EmvSwipeDriver.deviceController.checkCard(opts);
            return;
        }

        EmvSwipeDriver.commandBuilder.reset();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(ProtocolConstants.COMMAND_PREFIX);
        // The count goes out big-endian in two bytes, so only its low 16 bits reach the reader;
        // 300 becomes 0x01, 0x2C.
        baos.write((byte)(val$count >> 8));
        baos.write((byte)val$count);

        // Optional fields are sent length-prefixed, or as a single zero byte when absent
        if(val$orderId != null) {
            byte[] orderIdData = HexUtil.hexToBytes(val$orderId);
            // The length byte is the decoded byte count, so "A1B2C3" is sent as 03 A1 B2 C3.
            // write(int) keeps only the low eight bits of that length.
            baos.write(orderIdData.length);
            baos.write(orderIdData, 0, orderIdData.length);
        } else {
            // An absent value still takes one byte, a zero, which reads the same as a zero-length
            // field.
            baos.write(0);
        }

        // The random number uses the same encoding. With both fields absent, the body is the
        // prefix, two count bytes and two zero bytes: five bytes in all.
        if(val$randomNumber != null) {
            byte[] randomData = HexUtil.hexToBytes(val$randomNumber);
            baos.write(randomData.length);
            baos.write(randomData, 0, randomData.length);
        } else {
            baos.write(0);
        }

        CommandFrame frame = new CommandFrame((byte) 0x7a, baos.toByteArray());
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
