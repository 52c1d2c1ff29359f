/*
 * Captures the key update outcome and forwards it to the static driver listener when run; the
 * controller is unused.
 */
package com.bbpos.emvswipe;

/**
 * Reports whether the key update succeeded.
 */
final class UpdateCapkResultCallback implements Runnable {
    private final boolean success;

    UpdateCapkResultCallback(EmvSwipeDriver controller, boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnUpdateCAPKResult(success);
    }
}
