package com.bbpos.emvswipe;

/**
 * Forwards the load log array to the listener.
 */
final class EmvLoadLogCallback implements Runnable {
    private final String[] loadLogs;

    EmvLoadLogCallback(EmvSwipeControllerImpl controller, String[] loadLogs) {
        this.loadLogs = loadLogs;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnEmvLoadLog(loadLogs);
    }
}
