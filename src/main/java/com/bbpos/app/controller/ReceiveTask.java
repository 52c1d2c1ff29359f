package com.bbpos.app.controller;

/**
 * Receive timer of a Bluetooth link: bytes of a frame that do not complete within the timeout are
 * dropped, so the next frame starts clean.
 */
class ReceiveTask extends Thread {
    private final CommChannel channel;
    private final int timeout;
    private volatile boolean cancelled = false;

    ReceiveTask(CommChannel channel) {
        this(channel, 1000);
    }

    ReceiveTask(CommChannel channel, int timeout) {
        this.channel = channel;
        this.timeout = timeout;
        setDaemon(true);
    }

    static void cancel(ReceiveTask task) {
        task.cancelled = true;
        task.interrupt();
    }

    @Override
    public void run() {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException e) {
            return;
        }
        if (!cancelled) {
            channel.receiveBuffer.reset();
        }
    }
}
