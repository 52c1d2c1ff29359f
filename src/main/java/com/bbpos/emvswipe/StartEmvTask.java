/*
 * Starts EMV processing after a successful firmware version request. In USB mode it builds an
 * options table for emvController.startEmvWithOption from three things: the requested option, any
 * transaction staged in EmvSwipeDriver's static fields, and a fixed insert card mode. On the
 * serial path it sends command -122 with one option byte and leaves the staged transaction alone.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.EmvOptionEnum;
import com.bbpos.command.BBDeviceController.TransactionKind;

import java.util.Hashtable;

final class StartEmvTask implements Runnable {
    private EmvSwipeDriver controller;
    private final EmvSwipeController.EmvOption emvOption;

    StartEmvTask(EmvSwipeDriver controller, EmvSwipeController.EmvOption option) {
        this.controller = controller;
        this.emvOption = option;
    }

    @Override
    public final void run() {
        if(!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            Hashtable options = new Hashtable();
            // Only START and START_WITH_FORCE_ONLINE are accepted. Any other option reports
            // INPUT_INVALID before anything reaches the device.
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
            // A staged transaction is used only when transactionType is set. If the type has no
            // SDK mapping, the task stops with INPUT_INVALID and the staged values stay in place.
            if (EmvSwipeDriver.transactionType != null) {
                TransactionKind tk = EmvSwipeConverter.toSdkTransactionType(EmvSwipeDriver.transactionType);
                if (tk == null) {
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
                }
                else {
                    options.put("transactionType", tk);
                    options.put("currencyCode", EmvSwipeDriver.currencyCode);
                    options.put("amount", EmvSwipeDriver.amount);
                    options.put("cashbackAmount", EmvSwipeDriver.cashbackAmount);
                    // Once copied, the staged values are reset to "0", "0", null and "", so a
                    // later start does not pick up this transaction again.
                    EmvSwipeDriver.amount = "0";
                    EmvSwipeDriver.cashbackAmount = "0";
                    EmvSwipeDriver.setTransactionType(null);
                    EmvSwipeDriver.currencyCode = "";
                }
            }
            // The card mode is always INSERT, whatever was staged.
            options.put("checkCardMode", CardInputMode.INSERT);

            EmvSwipeDriver.emvController.startEmvWithOption(options);
        }
        else {
            EmvSwipeDriver.responseHandler.reset();
            byte[] command = null;
            switch (emvOption) {
                case START:
                    command = new byte[] {
                            Constants.COMMAND_HEADER, 0x00
                    };
                    // The byte after the header is 0x00 for START and 0x01 for forced online.
                    // (byte) -122 is 0x86.
                    if(!controller.sendCommand(new DeviceCommand((byte) -122, command))) {
                        controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
                    }
                    break;

                case START_WITH_FORCE_ONLINE:
                    command = new byte[] {
                            Constants.COMMAND_HEADER, 0x01
                    };
                    if(!controller.sendCommand(new DeviceCommand((byte) -122, command))) {
                        controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
                    }
                    break;

                default:
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    break;
            }
        }
    }
}
