/*
 * Delivers one CAPK record, captured at construction, to the static listener in EmvSwipeDriver
 * when run.
 */
package com.bbpos.emvswipe;

final class CapkDetailCallback implements Runnable {
    private final CAPK capk;

    CapkDetailCallback(EmvSwipeDriver controller, CAPK capk) {
        this.capk = capk;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnCAPKDetail(capk);
    }
}
