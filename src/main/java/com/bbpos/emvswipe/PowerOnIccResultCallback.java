/*
 * Captures a card power-on result at construction and, when run, passes all four values in one
 * call to the static driver listener.
 */
package com.bbpos.emvswipe;

/**
 * Carries the success flag, ATR, ATR status and wrRsp through unchanged.
 */
final class PowerOnIccResultCallback implements Runnable {
    private final boolean success;
    private final String atr;
    private final String atrStatus;
    private final int wrRsp;

    /**
     * Values are stored as given, whatever the success flag.
     */
    PowerOnIccResultCallback(EmvSwipeDriver controller, boolean success, String atr, String atrStatus, int wrRsp) {
        this.success = success;
        this.atr = atr;
        this.atrStatus = atrStatus;
        this.wrRsp = wrRsp;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnPowerOnIccResult(success, atr, atrStatus, wrRsp);
    }
}
