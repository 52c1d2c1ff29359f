/*
 * Captures the NFC power-off outcome and reports it to EmvSwipeDriver's static listener when run;
 * the controller is not kept.
 */
package com.bbpos.emvswipe;

/**
 * Reports whether NFC power-off succeeded.
 */
final class PowerOffNfcResultCallback implements Runnable {
    private final boolean success;

    PowerOffNfcResultCallback(EmvSwipeDriver controller, boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnPowerOffNfcResult(success);
    }
}
