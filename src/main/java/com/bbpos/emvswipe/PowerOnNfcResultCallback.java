/*
 * Captures an NFC power-on result and, when run, forwards the success flag, tag index and key
 * count together to EmvSwipeDriver's static listener.
 */
package com.bbpos.emvswipe;

/**
 * Carries the tag index and remaining key count through unchanged.
 */
final class PowerOnNfcResultCallback implements Runnable {
    private final boolean success;
    private final String tagIndex;
    private final int remainingActivationKeysOnTagCount;

    /**
     * No value is checked; a negative count or a null index passes through as given.
     */
    PowerOnNfcResultCallback(EmvSwipeDriver controller, boolean success, String tagIndex, int remainingActivationKeysOnTagCount) {
        this.success = success;
        this.tagIndex = tagIndex;
        this.remainingActivationKeysOnTagCount = remainingActivationKeysOnTagCount;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnPowerOnNfcResult(success, tagIndex, remainingActivationKeysOnTagCount);
    }
}
