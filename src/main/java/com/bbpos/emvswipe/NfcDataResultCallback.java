/*
 * Captures an NFC data exchange outcome at construction and, when run, forwards all three values
 * in one call to the static EmvSwipeDriver listener.
 */
package com.bbpos.emvswipe;

/**
 * Passes status, confirmation code and data length together.
 */
final class NfcDataResultCallback implements Runnable {
    private final EmvSwipeController.NfcDataExchangeStatus status;
    private final String confirmationCode;
    private final int nfcDataLength;

    NfcDataResultCallback(EmvSwipeDriver controller, EmvSwipeController.NfcDataExchangeStatus status, String confirmationCode, int nfcDataLength) {
        this.status = status;
        this.confirmationCode = confirmationCode;
        // The length is not checked against the confirmation code.
        this.nfcDataLength = nfcDataLength;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnNfcDataResult(status, confirmationCode, nfcDataLength);
    }
}
