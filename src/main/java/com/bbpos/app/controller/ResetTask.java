package com.bbpos.app.controller;

/**
 * Runs when an audio reader answers the handshake with an older-protocol status frame (F1 ...):
 * the channel stops listening, the older protocol's audio controller starts with no frame, and the
 * handshake waiting for the answer goes on with that controller.
 */
final class ResetTask implements Runnable {
    private final CommChannel channel;

    ResetTask(CommChannel channel) {
        this.channel = channel;
    }

    @Override
    public void run() {
        channel.reader.stop();
        channel.listener.startEmvSwipeAndWait(new byte[0]);
        synchronized (channel.responseLock) {
            channel.responseLock.notify();
        }
    }
}
