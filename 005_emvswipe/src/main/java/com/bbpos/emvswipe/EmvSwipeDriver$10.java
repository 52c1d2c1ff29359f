/*
 * Builds and sends a frame carrying a CVM value once the driver is ready. When the
 * device-controller path is active the command is refused with CMD_NOT_AVAILABLE. Otherwise the
 * body is two zero bytes followed by the decoded hex of the value, and a false result from
 * sendFrame is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeDriver$10 implements Runnable {
    private final String val$cvm;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$10(EmvSwipeDriver this$0, String s) {
        this.this$0 = this$0;
        val$cvm = s;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            this$0.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
            return;
        }

        // The sending flag and the command builder are static, so raising the flag and clearing
        // the builder here affects every instance of the driver, not just this runner.
        EmvSwipeDriver.sending = true;
        EmvSwipeDriver.commandBuilder.reset();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(0x00);
        baos.write(0x00);

        byte[] cvmData = HexUtil.hexToBytes(val$cvm);
        baos.write(cvmData, 0, cvmData.length);

        CommandFrame frame = new CommandFrame((byte) 0x78, baos.toByteArray());
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
