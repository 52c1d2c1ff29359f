/*
 * Captures a card number and, when run, passes it to EmvSwipeDriver's static listener; the
 * controller argument is unused.
 */
package com.bbpos.emvswipe;

/**
 * Forwards the card number unchanged.
 */
final class EmvCardNumberCallback implements Runnable {
    private final String cardNumber;

    EmvCardNumberCallback(EmvSwipeDriver controller, String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnEmvCardNumber(cardNumber);
    }
}
