package com.bbpos.command;

/** Sends three bytes taken from the given data and wakes the waiting thread. */
final class PacketAckTask implements Runnable {
    private final byte[] dukpt;
    private CommLink commLink;

    PacketAckTask(CommLink commLink, byte[] dukpt) {
        this.commLink = commLink;
        this.dukpt = dukpt;
    }

    @Override
    public final void run() {
        this.commLink.linkHandler.prepare();
        byte[] data = new byte[3];
        // Copies bytes 4 to 6 of the given array, so it must hold at least 7 bytes or arraycopy
        // throws.
        System.arraycopy(dukpt, 4, data, 0, data.length);
        this.commLink.deviceController.sendBytesBlocking(data);
        // The notify runs only after the blocking send has returned, so a thread waiting on the
        // lock resumes after the bytes are out.
        synchronized (this.commLink.lock) {
            this.commLink.lock.notify();
        }
    }
}
