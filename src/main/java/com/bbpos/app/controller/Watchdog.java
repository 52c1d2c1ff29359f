package com.bbpos.app.controller;

/**
 * The channel's send queue: a thread that wakes on queueLock and sends the queued commands in
 * order, until cancelled.
 */
final class Watchdog extends Thread {
    private final CommChannel channel;
    private volatile boolean cancelled = false;

    Watchdog(CommChannel channel) {
        this.channel = channel;
        setDaemon(true);
    }

    static void cancel(Watchdog watchdog) {
        watchdog.cancelled = true;
        synchronized (watchdog.channel.queueLock) {
            watchdog.channel.queueLock.notify();
        }
    }

    @Override
    public void run() {
        while (!cancelled) {
            Command next = null;
            synchronized (channel.queueLock) {
                if (channel.pendingCommands.isEmpty() || CommChannel.isBusy(channel)) {
                    try {
                        channel.queueLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                } else {
                    next = channel.pendingCommands.remove(0);
                }
            }
            if (next != null && !cancelled) {
                CommChannel.sendCommand(channel, next);
            }
        }
    }
}
