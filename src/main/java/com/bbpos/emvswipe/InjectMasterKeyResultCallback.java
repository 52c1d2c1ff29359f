/*
 * Delivers a master key injection result by calling onReturnData, with no arguments, only when the
 * listener implements ExtendedListener; any other listener gets nothing.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class InjectMasterKeyResultCallback implements Runnable {
    private final boolean success;
    private final Hashtable info;

    InjectMasterKeyResultCallback(EmvSwipeDriver controller, boolean success, Hashtable info) {
        this.success = success;
        this.info = info;
    }

    @Override
    public final void run() {
        if (EmvSwipeDriver.listener instanceof ExtendedListener) {
            ExtendedListener listener = (ExtendedListener) EmvSwipeDriver.listener;
            listener.onReturnData();
        }
    }
}
