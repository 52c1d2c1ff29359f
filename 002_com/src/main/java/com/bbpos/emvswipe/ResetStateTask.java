package com.bbpos.emvswipe;

final class ResetStateTask implements Runnable {
    private EmvSwipeControllerImpl controller;

    ResetStateTask(EmvSwipeControllerImpl controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // None of the resets below happen if the key-serial request fails.
        if (!controller.requestKsnBlocking()) { return; }
        // The amount data is sent before the amounts are reset, so it holds the values as they
        // were; the send result is not checked.
        controller.sendCommand(new DeviceCommand((byte) 4, EmvSwipeControllerImpl.buildAmountData()));

        EmvSwipeControllerImpl.amount = "0";
        EmvSwipeControllerImpl.cashbackAmount = "0";

        EmvSwipeControllerImpl.clearTransactionData(null);
        // Currency is cleared after the transaction data.
        EmvSwipeControllerImpl.currencyCode = "";
        EmvSwipeControllerImpl.resetOnlineMode(false);
    }
}
