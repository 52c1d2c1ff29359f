package com.bbpos.emvswipe;

/**
 * The audio protocol of this reader has no frame for reading the serial number, so the request is answered with
 * CMD_NOT_AVAILABLE once the link is up.
 */
final class ReadSerialTask implements Runnable {
    private final EmvSwipeDriver controller;

    ReadSerialTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!controller.requestKsnBlocking()) {
            return;
        }
        controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
    }
}
