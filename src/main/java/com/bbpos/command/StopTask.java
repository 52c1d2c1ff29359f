/*
 * Calls RuntimeFlags.reset() when run; the constructor ignores its handler argument.
 */
package com.bbpos.command;

final class StopTask implements Runnable {
    StopTask(AudioRouting commandHandler) {
    }

    @Override
    public final void run() {

        RuntimeFlags.reset();
    }
}
