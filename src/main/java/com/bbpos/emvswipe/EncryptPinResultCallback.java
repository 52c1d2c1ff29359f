/*
 * Forwards a PIN encryption result table, captured at construction, to the static listener in
 * EmvSwipeDriver when run.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EncryptPinResultCallback implements Runnable {
    private final Hashtable result;

    EncryptPinResultCallback(EmvSwipeDriver controller, Hashtable result) {
        this.result = result;
    }

    @Override
    public void run() {
        EmvSwipeDriver.listener.onReturnEncryptPinResult(result);
    }
}
