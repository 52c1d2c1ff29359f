package com.bbpos.emvswipe;

/**
 * Asks the listener for the terminal time. Posted on the main thread.
 */
final class TerminalTimeRequestTask implements Runnable {
    /**
     * The controller argument is not kept; the listener is read from the static field.
     */
    TerminalTimeRequestTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        // Throws NullPointerException if no listener has been set.
        EmvSwipeDriver.listener.onRequestTerminalTime();
    }
}
