package com.bbpos.emvswipe;

/**
 * Started while encrypted data is still coming back: sends the next slice of the data to encrypt,
 * if one is left.
 */
final class ReadRetryTask implements Runnable {
    private final ResponseHandler handler;

    ReadRetryTask(ResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        // Once dataToSend is null, nothing is asked of the listener.
        if (EmvSwipeDriver.dataToSend != null) {
            handler.listener.sendDataChunk(null);
        }
    }
}
