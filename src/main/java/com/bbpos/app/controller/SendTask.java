package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.ErrorCode;

/**
 * Retry timer of one sent frame: unless cancelled first, it sends the frame again after the
 * timeout, up to MAX_RESENDS times, then reports TIMEOUT and wakes a waiting handshake.
 */
final class SendTask extends Thread {
    static final int MAX_RESENDS = 3;
    final byte[] frame;
    volatile int timeout;
    private final CommChannel channel;
    private volatile boolean cancelled = false;

    SendTask(CommChannel channel, byte[] frame, int timeout) {
        this.channel = channel;
        this.frame = frame;
        this.timeout = timeout;
        setDaemon(true);
    }

    static void cancel(SendTask task) {
        task.cancelled = true;
        task.interrupt();
    }

    static void adjustTimeout(SendTask task, int timeout) {
        task.timeout = timeout;
    }

    @Override
    public void run() {
        while (!cancelled) {
            try {
                Thread.sleep(timeout);
            } catch (InterruptedException e) {
                return;
            }
            if (cancelled) {
                return;
            }
            if (channel.attempts >= MAX_RESENDS) {
                channel.listener.notifyError(ErrorCode.TIMEOUT);
                synchronized (channel.responseLock) {
                    channel.responseLock.notify();
                }
                return;
            }
            channel.attempts++;
            channel.sendRaw(frame);
        }
    }
}
