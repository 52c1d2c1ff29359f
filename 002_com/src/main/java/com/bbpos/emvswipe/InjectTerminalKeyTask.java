package com.bbpos.emvswipe;

/**
 * The audio protocol of this reader has no frame for the terminal key injection, so the request is answered with
 * CMD_NOT_AVAILABLE once the link is up.
 */
final class InjectTerminalKeyTask implements Runnable {
    private final EmvSwipeDriver controller;
    private final String keyHex;

    InjectTerminalKeyTask(EmvSwipeDriver controller, String keyHex) {
        this.controller = controller;
        this.keyHex = keyHex;
    }

    @Override
    public final void run() {
        if (!controller.requestKsnBlocking()) {
            return;
        }
        controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
    }
}
