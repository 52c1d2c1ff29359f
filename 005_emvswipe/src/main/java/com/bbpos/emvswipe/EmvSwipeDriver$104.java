/*
 * Starts a card check in swipe-or-insert mode. The device controller gets a table holding only
 * that mode. The frame path sends the command prefix alone, under the same command byte that
 * EmvSwipeDriver$105 uses for its card check.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EmvSwipeDriver$104 implements Runnable {
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$104(EmvSwipeDriver this$0) {
        this.this$0 = this$0;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            // The mode is stored under the "checkCardMode" key, the same key the other card-check
            // runners use.
            Hashtable opts = new Hashtable();
            opts.put("checkCardMode", com.bbpos.device.enums.CheckCardMode.SWIPE_OR_INSERT);
            EmvSwipeDriver.deviceController.checkCard(opts);
            return;
        }

        EmvSwipeDriver.commandBuilder.reset();
        CommandFrame frame = new CommandFrame((byte) 0x7a, new byte[] {
                ProtocolConstants.COMMAND_PREFIX
        });
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
