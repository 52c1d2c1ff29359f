/*
 * Reports a key exchange result by calling onReturnResult, with no arguments, only when the
 * listener implements ExtendedListener; any other listener receives nothing.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class KeyExchangeResultCallback implements Runnable {
    private final boolean success;
    private final Hashtable info;

    KeyExchangeResultCallback(EmvSwipeDriver controller, boolean success, Hashtable info) {
        this.success = success;
        this.info = info;
    }

    @Override
    public final void run() {
        if (EmvSwipeDriver.listener instanceof ExtendedListener) {
            ExtendedListener listener = (ExtendedListener) EmvSwipeDriver.listener;
            listener.onReturnResult();
        }
    }
}
