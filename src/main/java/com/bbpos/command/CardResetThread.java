package com.bbpos.command;

/** Resets the connection after a short delay unless cancelled. */
final class CardResetThread extends Thread {
    private CommLink channel;
    boolean cancelled = false;

    CardResetThread(CommLink channel) {
        this.channel = channel;
    }

    @Override
    public final void run() {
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
