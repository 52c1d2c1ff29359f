/*
 * Passes a data string, captured when built, to the static listener in EmvSwipeDriver as a Vipos
 * exchange APDU result.
 */
package com.bbpos.emvswipe;

final class ViposExchangeApduResultCallback implements Runnable {
    private final String data;

    ViposExchangeApduResultCallback(EmvSwipeDriver controller, String data) {
        this.data = data;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnViposExchangeApduResult(data);
    }
}
