/*
 * A Runnable whose run method does nothing, so running it has no effect.
 */
package com.bbpos.emvswipe;

final class NoOpTask implements Runnable {
    NoOpTask(EmvSwipeDriver controller) { }

    @Override
    public void run() { }
}
