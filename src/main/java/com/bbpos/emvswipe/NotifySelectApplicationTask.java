package com.bbpos.emvswipe;

/**
 * Asks the listener to pick one of the card's applications. Posted on the main thread.
 */
final class NotifySelectApplicationTask implements Runnable {
    private final java.util.ArrayList appList;

    NotifySelectApplicationTask(EmvSwipeDriver controller, java.util.ArrayList appList) {
        // The list is kept by reference, so the caller's later changes show in the callback.
        this.appList = appList;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestSelectApplication(appList);
    }
}
