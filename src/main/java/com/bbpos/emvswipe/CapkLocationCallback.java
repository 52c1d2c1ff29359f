/*
 * Hands a CAPK location string, stored at construction, to the static listener in EmvSwipeDriver
 * when the runnable executes.
 */
package com.bbpos.emvswipe;

final class CapkLocationCallback implements Runnable {
    private final String location;

    CapkLocationCallback(EmvSwipeDriver controller, String location) {
        this.location = location;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnCAPKLocation(location);
    }
}
