/*
 * Sends the same PIN encryption command as EmvSwipeDriver$107, with two differences. The device
 * controller is handed the caller's table unchanged. On the frame path the PIN and PAN are decoded
 * without padding, so their byte lengths follow the caller's strings.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EmvSwipeDriver$108 implements Runnable {
    /**
     * This table is used only on the device-controller path. The pin, pan and prefix fields are
     * used only on the frame path.
     */
    private final Hashtable val$params;
    private final String val$pin;
    private final String val$pan;
    private final int val$panLengthPrefix;
    private final int val$pinLengthPrefix;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$108(EmvSwipeDriver this$0, Hashtable params, String pin, String pan,
                       int panLengthPrefix, int pinLengthPrefix) {
        this.this$0 = this$0;
        val$params = params;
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
            EmvSwipeDriver.deviceController.encryptPin(val$params);
            return;
        }

        // With no padding, a 16-digit PAN decodes to 8 bytes rather than the 10 that
        // EmvSwipeDriver$107 would send.
        byte[] pinBytes = HexUtil.hexToBytes(val$pin);
        byte[] panBytes = HexUtil.hexToBytes(val$pan);

        EmvSwipeDriver.commandBuilder.reset();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(ProtocolConstants.COMMAND_PREFIX);
        // The PAN prefix, the PAN bytes, the PIN prefix and then the PIN bytes, as in the class
        // before this one.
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
