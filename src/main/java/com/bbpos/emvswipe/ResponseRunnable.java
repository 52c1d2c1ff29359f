package com.bbpos.emvswipe;

/**
 * Handles a frame with a command the handler does not know: it is logged and reported as UNKNOWN.
 */
final class ResponseRunnable implements Runnable {
    private final ResponseHandler handler;
    private final byte[] payload;

    ResponseRunnable(ResponseHandler handler, byte[] payload) {
        this.handler = handler;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // A null payload becomes an empty string in both the log line and the reported error.
        String hex = payload == null ? "" : HexUtil.toHexString(payload);
        Logger.log("[EmvSwipe] unknown frame, payload : " + hex);
        handler.listener.notifyError(EmvSwipeController.Error.UNKNOWN, hex);
    }
}
