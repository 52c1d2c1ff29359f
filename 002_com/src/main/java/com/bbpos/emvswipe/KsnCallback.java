package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Forwards the key-serial info table to the listener.
 */
final class KsnCallback implements Runnable {
    private final Hashtable info;

    KsnCallback(EmvSwipeControllerImpl controller, Hashtable info) {
        this.info = info;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnKsn(info);
    }
}
