package com.bbpos.emvswipe;

/**
 * Forwards one key detail to the listener.
 */
final class CapkDetailCallback implements Runnable {
    private final CAPK capk;

    CapkDetailCallback(EmvSwipeControllerImpl controller, CAPK capk) {
        this.capk = capk;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnCAPKDetail(capk);
    }
}
