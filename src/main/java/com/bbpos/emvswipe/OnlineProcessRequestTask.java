package com.bbpos.emvswipe;

/**
 * Hands the online request data to the listener. Posted on the main thread.
 */
final class OnlineProcessRequestTask implements Runnable {
    private final String tlv;

    OnlineProcessRequestTask(EmvSwipeDriver controller, String tlv) {
        // The TLV string is forwarded unchanged, and a null stays null.
        this.tlv = tlv;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestOnlineProcess(tlv);
    }
}
