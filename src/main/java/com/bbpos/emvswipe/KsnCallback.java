/*
 * Delivers a KSN info table, stored when built, to the static listener in EmvSwipeDriver when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class KsnCallback implements Runnable {
    private final Hashtable info;

    KsnCallback(EmvSwipeDriver controller, Hashtable info) {
        this.info = info;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnKsn(info);
    }
}
