package com.bbpos.app.controller;

/**
 * Base for the channel's read side; each subclass receives bytes its own way and hands them to
 * CommChannel.onDataReceived.
 */
abstract class ChannelReader {
    protected abstract void start();

    protected abstract void stop();

    /** Starts reading once the channel has set itself up. */
    protected void startReading() {
        start();
    }
}
