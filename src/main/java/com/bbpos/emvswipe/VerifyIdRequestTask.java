package com.bbpos.emvswipe;

/**
 * Asks the listener to verify the cardholder's ID. Posted on the main thread.
 */
final class VerifyIdRequestTask implements Runnable {
    private final String tlv;

    VerifyIdRequestTask(EmvSwipeDriver controller, String tlv) {
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestVerifyID(tlv);
    }
}
