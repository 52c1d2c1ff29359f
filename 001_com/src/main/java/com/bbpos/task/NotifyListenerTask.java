/*
 * Forwards the stored card mode to the shared deviceListener's onCardMode callback.
 */
package com.bbpos.task;

final class NotifyListenerTask implements Runnable {
    private CardMode mode;

    NotifyListenerTask(EmvSwipeController2 outer, CardMode mode) {
        this.mode = mode;
    }

    public void run() {
        EmvSwipeController2.deviceListener.onCardMode(mode);
    }
}
