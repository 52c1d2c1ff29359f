package com.bbpos.emvswipe;

import java.util.Hashtable;

final class ExtendedDataCallback implements Runnable {
    private final boolean success;
    private final Hashtable info;

    ExtendedDataCallback(EmvSwipeControllerImpl controller, boolean success, Hashtable info) {
        this.success = success;
        this.info = info;
    }

    @Override
    public final void run() {
        // Ignored unless the listener implements ExtendedListener.
        if (EmvSwipeControllerImpl.listener instanceof ExtendedListener) {
            ExtendedListener listener = (ExtendedListener) EmvSwipeControllerImpl.listener;
            // The fields stored in this object are not passed on.
            listener.onReturnData();
        }
    }
}
