package com.bbpos.emvswipe;

import java.util.Hashtable;

final class ExtendedResultCallback implements Runnable {
    private final boolean success;
    private final Hashtable info;

    ExtendedResultCallback(EmvSwipeControllerImpl controller, boolean success, Hashtable info) {
        this.success = success;
        this.info = info;
    }

    @Override
    public final void run() {
        // Only listeners that implement ExtendedListener are called; others get nothing.
        if (EmvSwipeControllerImpl.listener instanceof ExtendedListener) {
            ExtendedListener listener = (ExtendedListener) EmvSwipeControllerImpl.listener;
            // The success flag and info table are not passed on.
            listener.onReturnResult();
        }
    }
}
