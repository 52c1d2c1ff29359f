/*
 * Holds an APDU exchange outcome, its response string and its response length, and hands all three
 * unchanged to the static listener in EmvSwipeDriver when run.
 */
package com.bbpos.emvswipe;

final class ApduResultCallback implements Runnable {
    private final boolean success;
    private final String apduResponse;
    private final int apduResponseLength;

    ApduResultCallback(EmvSwipeDriver controller, boolean success, String apduResponse, int apduResponseLength) {
        this.success = success;
        this.apduResponse = apduResponse;
        this.apduResponseLength = apduResponseLength;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnApduResult(success, apduResponse, apduResponseLength);
    }
}
