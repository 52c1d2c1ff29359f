package com.bbpos.command;

/** Resets the connection after a short delay unless cancelled. */
final class LinkResetThread extends Thread {
    private CommLink channel;
    boolean cancelled = false;

    LinkResetThread(CommLink channel) {
        this.channel = channel;
    }

    @Override
    public final void run() {
        // An interrupt only ends the 500 ms delay early; reset still runs unless the thread was
        // cancelled.
        try {
            sleep(500);
        } catch (InterruptedException e) {
            // Do nothing
        }
        if (!cancelled) {
            channel.connection.reset();
        }
    }
}
