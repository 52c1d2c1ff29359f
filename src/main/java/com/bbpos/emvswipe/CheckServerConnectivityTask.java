package com.bbpos.emvswipe;

/**
 * Asks the listener whether the server can be reached. Posted on the main thread.
 */
final class CheckServerConnectivityTask implements Runnable {
    /**
     * The controller argument is not used. The static listener receives the request.
     */
    CheckServerConnectivityTask(EmvSwipeDriver controller) {
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onRequestCheckServerConnectivity();
    }
}
