/*
 * Reports an integrity check result by calling onReturnStatus, with no arguments, only when the
 * listener implements ExtendedListener; other listeners are not called.
 */
package com.bbpos.emvswipe;

final class IntegrityCheckResultCallback implements Runnable {
    private final boolean success;

    IntegrityCheckResultCallback(EmvSwipeDriver controller, boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        if (EmvSwipeDriver.listener instanceof ExtendedListener) {
            ExtendedListener listener = (ExtendedListener) EmvSwipeDriver.listener;
            listener.onReturnStatus();
        }
    }
}
