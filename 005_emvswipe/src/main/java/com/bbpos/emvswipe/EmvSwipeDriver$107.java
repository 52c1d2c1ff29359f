/*
 * Sends a PIN and a PAN to the reader for encryption. The device controller receives both strings
 * in a table. The frame path right-pads each with '0' to a fixed minimum width and decodes them.
 * It then sends the PAN prefix, the PAN bytes, the PIN prefix and the PIN bytes after the command
 * prefix.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EmvSwipeDriver$107 implements Runnable {
    private final String val$pin;
    private final String val$pan;
    private final int val$panLengthPrefix;
    private final int val$pinLengthPrefix;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$107(EmvSwipeDriver this$0, String pin, String pan, int panLengthPrefix, int pinLengthPrefix) {
        this.this$0 = this$0;
        val$pin = pin;
        val$pan = pan;
        val$panLengthPrefix = panLengthPrefix;
        val$pinLengthPrefix = pinLengthPrefix;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            Hashtable opts = new Hashtable();
            // Hashtable rejects null values, so a null pin or pan throws NullPointerException
            // here.
            opts.put("pin", val$pin);
            opts.put("pan", val$pan);
            EmvSwipeDriver.deviceController.encryptPin(opts);
            return;
        }

        String pan = val$pan;
        String pin = val$pin;

        // The PAN is padded to at least 20 hex digits (10 bytes) and the PIN to at least 12 (6
        // bytes). Longer values are kept whole, so a 16-digit PAN gets four zeros and decodes to
        // 10 bytes.
        while(pan.length() < 20) {
            pan += "0";
        }
        while(pin.length() < 12) {
            pin += "0";
        }

        byte[] panBytes = HexUtil.hexToBytes(pan);
        byte[] pinBytes = HexUtil.hexToBytes(pin);

        EmvSwipeDriver.commandBuilder.reset();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(ProtocolConstants.COMMAND_PREFIX);
        // The prefixes are written as the caller supplied them, and write(int) sends only their
        // low eight bits.
        baos.write(val$panLengthPrefix);
        baos.write(panBytes, 0, panBytes.length);
        baos.write(val$pinLengthPrefix);
        baos.write(pinBytes, 0, pinBytes.length);

        CommandFrame frame = new CommandFrame((byte) 0x40, baos.toByteArray());
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
