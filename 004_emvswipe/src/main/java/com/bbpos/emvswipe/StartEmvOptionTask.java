/*
 * Starts the EMV flow in one of two modes on a connected reader. In external mode it builds a
 * parameter table: the start mode, the pending transaction fields when a transaction type is set,
 * and insert-only card detection. It then clears those shared fields. In device mode it sends one
 * command whose second byte picks the mode: 0 for START, 1 for START_WITH_FORCE_ONLINE.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class StartEmvOptionTask implements Runnable {

  private final EmvSwipeController.EmvOption option;
  private DeviceController controller;

  StartEmvOptionTask(DeviceController controller, EmvSwipeController.EmvOption option) {
    this.controller = controller;
    this.option = option;
  }

  public final void run() {
    if (!controller.isConnected())
      return;

    if (DeviceController.externalMode) {
      Hashtable parameters = new Hashtable();
      // Any option other than the two listed is rejected before anything is sent. A null option
      // makes this switch throw NullPointerException, while the device path below reports it as
      // INPUT_INVALID.
      switch (option) {
        case START:
         parameters.put("emvOption", com.bbpos.device.enums.EmvStartMode.START);
         break;
        case START_WITH_FORCE_ONLINE:
         parameters.put("emvOption", com.bbpos.device.enums.EmvStartMode.START_WITH_FORCE_ONLINE);
         break;
        default:
         controller.reportError(EmvSwipeController.Error.INPUT_INVALID, "");
         return;
      }

      if (DeviceController.transactionType != null) {
        // A transaction type that cannot be converted stops the start with INPUT_INVALID; the
        // shared amount fields are left as they were.
        com.bbpos.device.enums.TransactionType transactionType = InputValidator.toTransactionType(DeviceController.transactionType);
        if (transactionType == null) {
          controller.reportError(EmvSwipeController.Error.INPUT_INVALID, "");
          return;
        }

        parameters.put("transactionType", transactionType);
        // Hashtable.put throws NullPointerException for a null value, so a null currencyCode,
        // amount or cashbackAmount fails here.
        parameters.put("currencyCode", DeviceController.currencyCode);
        parameters.put("amount", DeviceController.amount);
        parameters.put("cashbackAmount", DeviceController.cashbackAmount);
        // The shared fields are cleared only after being copied into the table, so each pending
        // amount is used by one start only.
        DeviceController.amount = "0";
        DeviceController.cashbackAmount = "0";
        DeviceController.resetTransactionFields(null);
        DeviceController.currencyCode = "";
      }
      parameters.put("checkCardMode", com.bbpos.device.enums.CheckCardMode.INSERT);
      DeviceController.externalDevice.startEmvOption(parameters);
    } else {
      DeviceController.commandQueue.reset();
      boolean result;

      // In the device path the pending transaction fields are neither read nor cleared; only the
      // option byte is sent.
      if (option == EmvSwipeController.EmvOption.START)
        result = controller.sendCommand(new DeviceCommand((byte) -122, new byte[] {
            CommandCodes.HEADER, 0 }));
      else if (option == EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE)
        result = controller.sendCommand(new DeviceCommand((byte) -122, new byte[] {
            CommandCodes.HEADER, 1 }));
      else {
        controller.reportError(EmvSwipeController.Error.INPUT_INVALID, "");
        return;
      }
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
