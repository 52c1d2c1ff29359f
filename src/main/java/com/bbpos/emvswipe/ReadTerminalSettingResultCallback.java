/*
 * Captures a terminal setting read and, when run, passes status and setting together to the static
 * EmvSwipeDriver listener, looked up at run time.
 */
package com.bbpos.emvswipe;

/**
 * Passes the setting string along with its status.
 */
final class ReadTerminalSettingResultCallback implements Runnable {
    private final EmvSwipeController.TerminalSettingStatus status;
    private final String terminalSetting;

    /**
     * The controller argument is not stored.
     */
    ReadTerminalSettingResultCallback(EmvSwipeDriver controller, EmvSwipeController.TerminalSettingStatus status, String terminalSetting) {
        this.status = status;
        this.terminalSetting = terminalSetting;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnReadTerminalSettingResult(status, terminalSetting);
    }
}
