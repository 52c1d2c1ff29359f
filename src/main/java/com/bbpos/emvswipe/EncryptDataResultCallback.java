/*
 * Reports an encryption outcome flag and its result table to the static listener in
 * EmvSwipeDriver; both values are fixed at construction.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EncryptDataResultCallback implements Runnable {
    private final boolean success;
    private final Hashtable result;

    EncryptDataResultCallback(EmvSwipeDriver controller, boolean success, Hashtable result) {
        this.success = success;
        this.result = result;
    }

    @Override
    public void run() {
        EmvSwipeDriver.listener.onReturnEncryptDataResult(success, result);
    }
}
