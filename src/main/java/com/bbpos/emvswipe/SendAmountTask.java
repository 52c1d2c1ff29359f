/*
 * Sends the pending transaction amount to the device as command 4, then clears the shared amount,
 * cashback, transaction type and currency code, and marks no amount pending.
 */
package com.bbpos.emvswipe;

final class SendAmountTask implements Runnable {
    private EmvSwipeDriver controller;

    SendAmountTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // None of the resets below happen if the firmware version request fails.
        if (!controller.requestFirmwareVersion()) { return; }
        // buildAmountData has to read the amount fields before the lines below clear them.
        controller.sendCommand(new DeviceCommand((byte) 4, EmvSwipeDriver.buildAmountData()));

        EmvSwipeDriver.amount = "0";
        EmvSwipeDriver.cashbackAmount = "0";

        EmvSwipeDriver.setTransactionType(null);
        EmvSwipeDriver.currencyCode = "";
        EmvSwipeDriver.setAmountPending(false);
    }
}
