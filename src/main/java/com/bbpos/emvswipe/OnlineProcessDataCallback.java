/*
 * Notifies the static listener in EmvSwipeDriver that online process data was detected; it carries
 * no payload.
 */
package com.bbpos.emvswipe;

final class OnlineProcessDataCallback implements Runnable {
    OnlineProcessDataCallback(EmvSwipeDriver controller) { }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onOnlineProcessDataDetected();
    }
}
