/*
 * Cancels a running card check. It goes through the device controller when that path is active,
 * and otherwise sends a frame holding only the command prefix. A failed send is reported as
 * DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

final class EmvSwipeDriver$106 implements Runnable {
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$106(EmvSwipeDriver this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            EmvSwipeDriver.deviceController.cancelCheckCard();
            return;
        }

        EmvSwipeDriver.commandBuilder.reset();
        // The body is the same single prefix byte used by the other argument-free requests; only
        // the command byte differs.
        CommandFrame frame = new CommandFrame((byte) 0x7e, new byte[] {
                ProtocolConstants.COMMAND_PREFIX
        });
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
