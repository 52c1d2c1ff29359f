/*
 * Requests the list of stored CA public keys. When it is active, the device controller is asked
 * directly. Otherwise a frame whose body is only the command prefix is sent, and a false result
 * from sendFrame is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class EmvSwipeDriver$102 implements Runnable {
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$102(EmvSwipeDriver this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            EmvSwipeDriver.deviceController.getCapkList();
            return;
        }

        // The builder is cleared before the frame is made, in the same order as the other
        // argument-free requests.
        EmvSwipeDriver.commandBuilder.reset();
        CommandFrame frame = new CommandFrame((byte) 0x6a, new byte[] {
                ProtocolConstants.COMMAND_PREFIX
        });
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
