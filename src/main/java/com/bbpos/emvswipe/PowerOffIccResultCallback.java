/*
 * Captures the card power-off outcome and reports it to EmvSwipeDriver's static listener when run;
 * the controller is not kept.
 */
package com.bbpos.emvswipe;

/**
 * Reports whether powering the card off succeeded.
 */
final class PowerOffIccResultCallback implements Runnable {
    private final boolean success;

    PowerOffIccResultCallback(EmvSwipeDriver controller, boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnPowerOffIccResult(success);
    }
}
