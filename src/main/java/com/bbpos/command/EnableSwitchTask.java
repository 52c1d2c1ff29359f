/*
 * Turns the RuntimeFlags switch on when run; the handler argument is ignored.
 */
package com.bbpos.command;

final class EnableSwitchTask implements Runnable {
    EnableSwitchTask(AudioRouting commandHandler) {
    }

    @Override
    public final void run() {

        RuntimeFlags.setEnabled(true);
    }
}
