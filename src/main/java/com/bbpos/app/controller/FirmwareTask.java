package com.bbpos.app.controller;

import java.util.Arrays;

/**
 * Runs when an audio reader answers the handshake in the older protocol (a 0x51 frame): the channel
 * stops listening, the controller hands the reader's version to the older protocol's audio
 * controller, and the handshake waiting for the answer goes on with that controller.
 */
final class FirmwareTask implements Runnable {
    private final CommChannel channel;
    private final byte[] frame;

    FirmwareTask(CommChannel channel, byte[] frame) {
        this.channel = channel;
        this.frame = frame;
    }

    @Override
    public void run() {
        channel.reader.stop();
        // the 3 version bytes, read as the EmvSwipe engine reads its own 0x51 answer: after the key
        // index and a 00 when flag 0x80 is set; without them (null) the engine asks the reader itself
        int at = (frame[1] & 0x80) != 0 ? 6 : 4;
        channel.listener.startEmvSwipeAndWait(frame.length >= at + 3 ? Arrays.copyOfRange(frame, at, at + 3) : null);
        synchronized (channel.responseLock) {
            channel.responseLock.notify();
        }
    }
}
