/*
 * Starts an EMV transaction with a fixed INSERT check-card mode. With the device API it builds a
 * table from the option, terminal time, any stored transaction type and amounts, then calls
 * startEmv. Otherwise it sends the header and option byte. Once tag 070963 is in tlvData, it adds
 * the caller's data and an amount section as command -121; when the tag is absent, it sends
 * command -122 and then stores the data.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartEmvTask implements Runnable {

	private DeviceController controller;

    private final EmvSwipeController.EmvOption emvOption;
    private final String terminalTime;
    private final byte[] data;

    StartEmvTask(DeviceController controller, EmvSwipeController.EmvOption emvOption, String terminalTime, byte[] data) {
			this.controller = controller;

        this.emvOption = emvOption;
        this.terminalTime = terminalTime;
        this.data = data;
    }

    @Override
    public final void run() {
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            // This local variable shadows the data field, so the field's bytes are not used on
            // this path.
            Hashtable<String, Object> data = new Hashtable<String, Object>();

            // Only START and START_WITH_FORCE_ONLINE are accepted; any other option reports
            // INPUT_INVALID before anything is sent.
            switch (emvOption) {
                case START:
                    data.put("emvOption", com.bbpos.deviceapi.enums.EmvOption.START);
                    break;
                case START_WITH_FORCE_ONLINE:
                    data.put("emvOption", com.bbpos.deviceapi.enums.EmvOption.START_WITH_FORCE_ONLINE);
                    break;
                default:
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
            }
            // Put without a null check, so terminalTime must be non-null or Hashtable.put throws.
            data.put("terminalTime", terminalTime);

            if (DeviceController.transactionTypeName != null) {
                com.bbpos.deviceapi.enums.TransactionType transactionType = InputValidator.toTransactionType(DeviceController.transactionTypeName);
                if (transactionType != null) {
                    data.put("transactionType", transactionType);
                }
                else {
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
                }
                data.put("currencyCode", DeviceController.currencyCode);
                data.put("amount", DeviceController.amount);
                data.put("cashbackAmount", DeviceController.cashbackAmount);
                // Amounts are reset after copying, while transactionTypeName stays set for later
                // calls.
                DeviceController.amount = "0";
                DeviceController.cashbackAmount = "0";
                DeviceController.resetAmountFields(null);
                DeviceController.currencyCode = "";
            }
            data.put("checkCardMode", com.bbpos.deviceapi.enums.CheckCardMode.INSERT);
            DeviceController.deviceApi.startEmv(data);
            return;
        }

        DeviceController.commandBuffer.clear();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(CommandCodes.HEADER);
        if (emvOption == EmvSwipeController.EmvOption.START) {
            baos.write(0);
        }
        else {
            baos.write(1);
        }

        boolean sendCommandResult = false;
        if (DeviceController.findTagPosition(DeviceController.tlvData, HexUtil.hexToBytes("070963")) >= 0) {
            // data must be non-null here. Its bytes follow the header and option byte, then comes
            // 0x01 plus the amount block, or else a single 0x00.
            baos.write(data, 0, data.length);

            if (DeviceController.transactionTypeName != null) {
                baos.write(0x01);
                byte[] amountData = DeviceController.buildAmountData();
                baos.write(amountData, 0, amountData.length);
                DeviceController.amount = "0";
                DeviceController.cashbackAmount = "0";
                DeviceController.resetAmountFields(null);
                DeviceController.currencyCode = "";
                DeviceController.setOnlineState(false);
            }
            else {
                baos.write(0x00);
            }

            sendCommandResult = controller.sendCommand(new DeviceCommand(
                    (byte) -121,
                    baos.toByteArray()));
        }
        else {
            sendCommandResult = controller.sendCommand(new DeviceCommand(
                    (byte) -122,
                    baos.toByteArray()));
            // Unlike StartCheckCardTask, the data is stored after the send, whether or not the
            // send succeeded.
            DeviceController.storeTlvData(data);
        }

        // A refused send on either branch reports DEVICE_BUSY.
        if (!sendCommandResult) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
