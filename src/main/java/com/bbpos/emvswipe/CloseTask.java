/*
 * Resets the shared settings held in Constants when run; nothing else is done here.
 */
package com.bbpos.emvswipe;

final class CloseTask implements Runnable {
    CloseTask(EmvSwipeDriver controller) { }

    @Override
    public void run() {
        Constants.reset();
    }
}
