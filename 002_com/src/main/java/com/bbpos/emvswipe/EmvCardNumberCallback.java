package com.bbpos.emvswipe;

/**
 * Forwards the card number unchanged.
 */
final class EmvCardNumberCallback implements Runnable {
    private final String cardNumber;

    EmvCardNumberCallback(EmvSwipeControllerImpl controller, String cardNumber) {
        this.cardNumber = cardNumber;
    }

    @Override
    public final void run() {
        EmvSwipeControllerImpl.listener.onReturnEmvCardNumber(cardNumber);
    }
}
