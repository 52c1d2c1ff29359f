/*
 * Forwards a check-card result value and its accompanying info table to the static listener in
 * EmvSwipeDriver when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class CheckCardResultCallback implements Runnable {
    private final EmvSwipeController.CheckCardResult result;
    /**
     * The table is stored by reference, not copied, so the listener receives the same object the
     * creator passed in.
     */
    private final Hashtable info;

    CheckCardResultCallback(EmvSwipeDriver controller, EmvSwipeController.CheckCardResult result, Hashtable info) {
        this.result = result;
        this.info = info;
    }

    @Override
    public void run() {
        EmvSwipeDriver.listener.onReturnCheckCardResult(this.result, this.info);
    }
}
