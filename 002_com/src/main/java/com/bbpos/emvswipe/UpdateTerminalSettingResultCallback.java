package com.bbpos.emvswipe;

/**
 * Reports the status of the terminal setting update.
 */
final class UpdateTerminalSettingResultCallback implements Runnable {
    private final EmvSwipeController.TerminalSettingStatus status;

    UpdateTerminalSettingResultCallback(EmvSwipeControllerImpl controller, EmvSwipeController.TerminalSettingStatus status) {
        this.status = status;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnUpdateTerminalSettingResult(this.status);
    }
}
