package com.bbpos.emvswipe;

final class ExtendedStatusCallback implements Runnable {
    private final boolean success;

    ExtendedStatusCallback(EmvSwipeControllerImpl controller, boolean success) {
        this.success = success;
    }

    @Override
    public final void run() {
        // Called only for an ExtendedListener.
        if (EmvSwipeControllerImpl.listener instanceof ExtendedListener) {
            ExtendedListener listener = (ExtendedListener) EmvSwipeControllerImpl.listener;
            // The success flag is not passed on.
            listener.onReturnStatus();
        }
    }
}
