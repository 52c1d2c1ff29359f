/*
 * Starts EMV processing with a terminal time and extra data after a successful firmware version
 * request. The USB path matches StartEmvTask but adds terminalTime to the options table. On the
 * serial path the command depends on firmwareVersion. Newer firmware gets command -121 carrying
 * the extra data and any staged amount. Older firmware gets command -122 with only the option
 * byte, and the extra data is saved through setPendingExtraData.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.EmvOptionEnum;
import com.bbpos.command.BBDeviceController.TransactionKind;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartEmvWithTerminalTimeTask implements Runnable {
    private EmvSwipeDriver controller;
    private final EmvSwipeController.EmvOption emvOption;
    private final String terminalTime;
    private final byte[] extraData;

    StartEmvWithTerminalTimeTask(EmvSwipeDriver controller, EmvSwipeController.EmvOption option, String terminalTime, byte[] bytes) {
        this.controller = controller;
        emvOption = option;
        this.terminalTime = terminalTime;
        extraData = bytes;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            Hashtable options = new Hashtable();
            switch (emvOption) {
                case START:
                    options.put("emvOption", EmvOptionEnum.START);
                    break;

                case START_WITH_FORCE_ONLINE:
                    options.put("emvOption", EmvOptionEnum.START_WITH_FORCE_ONLINE);
                    break;

                default:
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
            }
            // terminalTime must not be null here, because Hashtable.put throws
            // NullPointerException on a null value.
            options.put("terminalTime", terminalTime);

            // As in StartEmvTask, an unmapped transaction type stops with INPUT_INVALID and leaves
            // the staged values in place. A mapped one is copied in and then cleared.
            if (EmvSwipeDriver.transactionType != null) {
                TransactionKind transactionKind = EmvSwipeConverter.toSdkTransactionType(EmvSwipeDriver.transactionType);
                if (transactionKind == null) {
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
                }
                else {
                    options.put("transactionType", transactionKind);
                    options.put("currencyCode", EmvSwipeDriver.currencyCode);
                    options.put("amount", EmvSwipeDriver.amount);
                    options.put("cashbackAmount", EmvSwipeDriver.cashbackAmount);
                    EmvSwipeDriver.amount = "0";
                    EmvSwipeDriver.cashbackAmount = "0";
                    EmvSwipeDriver.setTransactionType(null);
                    EmvSwipeDriver.currencyCode = "";
                }
            }
            options.put("checkCardMode", CardInputMode.INSERT);
            EmvSwipeDriver.emvController.startEmvWithOption(options);

        }
        else {
            EmvSwipeDriver.responseHandler.reset();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(Constants.COMMAND_HEADER);
            // Unlike the USB path, an option other than START is not rejected here. The default
            // shares the 0x01 byte of START_WITH_FORCE_ONLINE.
            switch (emvOption) {
                case START:
                    baos.write(0x00);
                    break;

                case START_WITH_FORCE_ONLINE:
                default:
                    baos.write(0x01);
                    break;
            }

            boolean result = false;
            // When firmwareVersion is at least 070963 by compareBytes, the extra data and amount go in
            // the command; otherwise the extra data is kept back to send later.
            if (EmvSwipeDriver.compareBytes(EmvSwipeDriver.firmwareVersion, HexUtil.hexToBytes("070963")) >= 0) {
                // extraData must be non-null on this path because its length is read.
                baos.write(extraData, 0, extraData.length);

                // A flag byte says whether amount data follows. When a transaction is staged it is
                // 0x01 followed by buildAmountData's bytes, otherwise 0x00. The staged fields and
                // the pending-amount flag are cleared only in the first case.
                if (EmvSwipeDriver.transactionType != null) {
                    baos.write(0x01);
                    byte[] amountData = EmvSwipeDriver.buildAmountData();
                    baos.write(amountData, 0, amountData.length);

                    EmvSwipeDriver.amount = "0";
                    EmvSwipeDriver.cashbackAmount = "0";
                    EmvSwipeDriver.setTransactionType(null);
                    EmvSwipeDriver.currencyCode = "";
                    EmvSwipeDriver.setAmountPending(false);
                }
                else {
                    baos.write(0x00);
                }

                // (byte) -121 is 0x87, one above the 0x86 that older firmware receives.
                result = controller.sendCommand(new DeviceCommand((byte) -121, baos.toByteArray()));
            }
            else {
                // setPendingExtraData runs after the send whatever its result. The staged
                // transaction fields are not touched on this path.
                result = controller.sendCommand(new DeviceCommand((byte) -122, baos.toByteArray()));
                EmvSwipeDriver.setPendingExtraData(extraData);
            }
            if(!result) {
                controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
            }
        }
    }
}
