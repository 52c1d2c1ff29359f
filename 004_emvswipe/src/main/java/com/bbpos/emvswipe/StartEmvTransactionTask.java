/*
 * Starts card checking for a transaction using the parameters passed in at construction. In
 * external mode each non-null value goes into a table, because Hashtable rejects null values, and
 * checkCard is called. In device mode a binary payload is sent with the same command code as
 * CheckCardTask. That payload carries only the transaction code, the order ID and the random
 * number; the card mode, timeout, keys and amount are used only on the external path.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartEmvTransactionTask implements Runnable {

  private final com.bbpos.device.enums.CheckCardMode checkCardMode;
  private final String checkCardTimeout;
  private final String orderId;
  private final String randomNumber;
  private final String encPinKey;
  private final String encDataKey;
  private final String encMacKey;
  private final String amount;
  private final int transactionCode;
  private DeviceController controller;

  StartEmvTransactionTask(DeviceController controller, com.bbpos.device.enums.CheckCardMode checkCardMode,
      String checkCardTimeout, String orderId, String randomNumber, String encPinKey,
      String encDataKey, String encMacKey, String amount, int transactionCode) {
    this.controller = controller;
    this.checkCardMode = checkCardMode;
    this.checkCardTimeout = checkCardTimeout;
    this.orderId = orderId;
    this.randomNumber = randomNumber;
    this.encPinKey = encPinKey;
    this.encDataKey = encDataKey;
    this.encMacKey = encMacKey;
    this.amount = amount;
    this.transactionCode = transactionCode;
  }

  public final void run() {
    if (!controller.isConnected())
      return;
    if (DeviceController.externalMode) {
      Hashtable parameters = new Hashtable();
      if (checkCardMode != null)
        parameters.put("checkCardMode", checkCardMode);
      if (checkCardTimeout != null)
        parameters.put("checkCardTimeout", checkCardTimeout);
      // The table key is spelled "orderID", unlike the field name.
      if (orderId != null)
        parameters.put("orderID", orderId);
      if (randomNumber != null)
        parameters.put("randomNumber", randomNumber);
      if (encPinKey != null)
        parameters.put("encPinKey", encPinKey);
      if (encDataKey != null)
        parameters.put("encDataKey", encDataKey);
      if (encMacKey != null)
        parameters.put("encMacKey", encMacKey);
      if (amount != null)
        parameters.put("amount", amount);
      DeviceController.externalDevice.checkCard(parameters);
    } else {
      DeviceController.commandQueue.reset();
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      data.write(CommandCodes.HEADER);
      // The transaction code goes out as two big-endian bytes, so 0x0102 is written as 0x01 then
      // 0x02; any higher bits are dropped.
      data.write((byte) (transactionCode >> 8));
      data.write((byte) transactionCode);
      // Each optional value is written with a one-byte length prefix, or as a single 0 when null.
      // "A1B2" decodes to 2 bytes and gets the prefix 0x02. A value over 255 bytes would keep only
      // the low eight bits of its count.
      if (orderId != null) {
        byte[] orderIdData = HexUtil.hexToBytes(orderId);
        data.write(orderIdData.length);
        data.write(orderIdData, 0, orderIdData.length);
      } else {
        data.write(0);
      }
      if (randomNumber != null) {
        byte[] orderIdData = HexUtil.hexToBytes(randomNumber);
        data.write(orderIdData.length);
        data.write(orderIdData, 0, orderIdData.length);
      } else {
        data.write(0);
      }
      boolean result = controller.sendCommand(new DeviceCommand((byte) 122, data.toByteArray()));
      if (!result)
        controller.reportError(EmvSwipeController.Error.DEVICE_BUSY, "");
    }
  }
}
