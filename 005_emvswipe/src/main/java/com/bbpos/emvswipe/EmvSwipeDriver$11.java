/*
 * Sends a whole EMV configuration in one frame when the device controller is not in use, and hands
 * the string to the controller otherwise. The frame body is the command prefix, four fixed header
 * bytes, a two-byte length and the decoded configuration.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeDriver$11 implements Runnable {
    private final String val$emvConfiguration;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$11(EmvSwipeDriver this$0, String s) {
        this.this$0 = this$0;
        val$emvConfiguration = s;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            EmvSwipeDriver.deviceController.updateEmvConfig(val$emvConfiguration);
            return;
        }

        EmvSwipeDriver.commandBuilder.reset();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] configData = HexUtil.hexToBytes(val$emvConfiguration);

        baos.write(ProtocolConstants.COMMAND_PREFIX);
        baos.write(0x1b);
        baos.write(0xff);
        baos.write(0x00);
        baos.write(0x00);
        // Two-byte big-endian data length
        baos.write((configData.length >> 8) & 0xff);
        baos.write(configData.length & 0xff);
        baos.write(configData, 0, configData.length);

        CommandFrame frame = new CommandFrame((byte) 0x76, baos.toByteArray());
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            return;
        }

        // chunks is cleared only after a successful send; a failed send returns early and leaves
        // any pending chunk list as it was.
        EmvSwipeDriver.chunks = null;
    }
}
