/*
 * Captures the status of a terminal setting update and, when run, hands it to EmvSwipeDriver's
 * static listener, read at that moment; the controller is dropped.
 */
package com.bbpos.emvswipe;

/**
 * Reports the status of the terminal setting update.
 */
final class UpdateTerminalSettingResultCallback implements Runnable {
    private final EmvSwipeController.TerminalSettingStatus status;

    UpdateTerminalSettingResultCallback(EmvSwipeDriver controller, EmvSwipeController.TerminalSettingStatus status) {
        this.status = status;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnUpdateTerminalSettingResult(this.status);
    }
}
