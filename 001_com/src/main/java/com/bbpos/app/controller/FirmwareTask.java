package com.bbpos.app.controller;

/**
 * Runs when an audio reader answers the handshake in the older protocol (a 0x51 frame): the channel
 * stops listening and the controller hands the frame to the older protocol's audio controller.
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
        channel.listener.sendBytesAndWait(frame);
    }
}
