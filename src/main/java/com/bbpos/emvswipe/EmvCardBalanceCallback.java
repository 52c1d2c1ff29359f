/*
 * Captures a balance result and, on run, forwards it to EmvSwipeDriver's static listener, which is
 * read at that moment rather than at construction.
 */
package com.bbpos.emvswipe;

/**
 * Passes the balance along with its success flag.
 */
final class EmvCardBalanceCallback implements Runnable {
    private final boolean success;
    private final String balance;

    EmvCardBalanceCallback(EmvSwipeDriver controller, boolean success, String balance) {
        this.success = success;
        this.balance = balance;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.listener.onReturnEmvCardBalance(success, balance);
    }
}
