package com.bbpos.emvswipe;

/**
 * Resets the audio link: drops what is queued and the partial replies, forgets the reader's key
 * and handshakes again, so the next command starts from a clean state.
 */
final class DeviceResetTask implements Runnable {
    private final EmvSwipeDriver controller;

    DeviceResetTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.commandQueue.clear();
        EmvSwipeDriver.responseHandler.reset();
        EmvSwipeDriver.dataToSend = null;
        EmvSwipeDriver.pendingData = null;
        // chunkIndex returns to 0 along with dataToSend and pendingData, so no earlier chunked
        // transfer continues.
        EmvSwipeDriver.chunkIndex = 0;
        EmvSwipeDriver.firmwareVersion = null;
        // firmwareVersion is cleared first, so the value seen afterwards comes from this new
        // request.
        controller.requestFirmwareVersion();
    }
}
