/*
 * Hands an array of load log strings, stored at construction, to the static listener in
 * EmvSwipeDriver when run.
 */
package com.bbpos.emvswipe;

final class EmvLoadLogCallback implements Runnable {
    private final String[] loadLogs;

    EmvLoadLogCallback(EmvSwipeDriver controller, String[] loadLogs) {
        this.loadLogs = loadLogs;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnEmvLoadLog(loadLogs);
    }
}
