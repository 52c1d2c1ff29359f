/*
 * Holds an APDU result captured at construction and, when run, hands it to the static listener on
 * EmvSwipeDriver; the controller argument is dropped.
 */
package com.bbpos.emvswipe;

/**
 * Forwards the padded APDU response together with its success flag.
 */
final class ApduResultWithPkcs7PaddingCallback implements Runnable {
    private final boolean success;
    private final String apduResponseWithPkcs7Padding;

    /**
     * Neither value is checked; a null response passes through as given.
     */
    ApduResultWithPkcs7PaddingCallback(EmvSwipeDriver controller, boolean success, String apduResponseWithPkcs7Padding) {
        this.success = success;
        this.apduResponseWithPkcs7Padding = apduResponseWithPkcs7Padding;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnApduResultWithPkcs7Padding(success, apduResponseWithPkcs7Padding);
    }
}
