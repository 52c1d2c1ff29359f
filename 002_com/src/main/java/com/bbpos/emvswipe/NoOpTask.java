package com.bbpos.emvswipe;

final class NoOpTask implements Runnable {
    /**
     * Does nothing; the controller argument is ignored.
     */
    NoOpTask(EmvSwipeControllerImpl controller) { }

    @Override
    public void run() { }
}
