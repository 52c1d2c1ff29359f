/*
 * Prepares the link handler and sends a zero-length buffer through the blocking send. Once that
 * returns, it wakes one thread waiting on commLink.lock.
 */
package com.bbpos.command;

/** Sends an empty buffer and wakes the waiting thread. */
final class EmptyAckTask implements Runnable {
    private CommLink commLink;

    EmptyAckTask(CommLink commLink) {
        this.commLink = commLink;
    }

    @Override
    public final void run() {
        this.commLink.linkHandler.prepare();
        this.commLink.deviceController.sendBytesBlocking(new byte[0]);
        synchronized (this.commLink.lock) {
            this.commLink.lock.notify();
        }
    }
}
