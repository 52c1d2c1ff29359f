/*
 * Starts EMV processing for an inserted card. On the device-controller path the option is mapped
 * to the controller's start value, and pending transaction data in driver statics is copied into
 * the table and then cleared. Insert mode is then requested. On the frame path a two-byte body,
 * the prefix and a start flag, is sent. On both paths, options other than START and
 * START_WITH_FORCE_ONLINE are rejected with INPUT_INVALID.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EmvSwipeDriver$109 implements Runnable {
    private final EmvSwipeController.EmvOption val$option;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$109(EmvSwipeDriver this$0, EmvSwipeController.EmvOption option) {
        this.this$0 = this$0;
        val$option = option;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            Hashtable opts = new Hashtable();
            // A null option makes the switch throw NullPointerException before any error can be
            // reported.
            switch(val$option) {
                case START:
                    opts.put("emvOption", com.bbpos.device.enums.EmvStartOption.START);
                    break;
                case START_WITH_FORCE_ONLINE:
                    opts.put("emvOption", com.bbpos.device.enums.EmvStartOption.START_WITH_FORCE_ONLINE);
                    break;
                default:
                    this$0.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
            }

            // Transaction fields are added only when a type code has been set. If
            // buildTransactionType yields null, the method stops with INPUT_INVALID before any
            // static is cleared.
            if(EmvSwipeDriver.transactionTypeCode != null) {
                com.bbpos.device.enums.TransactionType transactionType = CommandBuilder.buildTransactionType(EmvSwipeDriver.transactionTypeCode);
                if(transactionType == null) {
                    this$0.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
                }
                opts.put("transactionType", transactionType);
                opts.put("currencyCode", EmvSwipeDriver.currencyCode);
                opts.put("amount", EmvSwipeDriver.amount);
                opts.put("cashbackAmount", EmvSwipeDriver.cashbackAmount);
                // The old values are already in the table, so resetting the statics here does not
                // change what startEmv receives.
                EmvSwipeDriver.amount = "0";
                EmvSwipeDriver.cashbackAmount = "0";
                this$0.resetTransactionFields(null);
                EmvSwipeDriver.currencyCode = "";
            }

            // Insert mode is added in every case, after any transaction fields.
            opts.put("checkCardMode", com.bbpos.device.enums.CheckCardMode.INSERT);
            EmvSwipeDriver.deviceController.startEmv(opts);
            return;
        }

        EmvSwipeDriver.commandBuilder.reset();
        CommandFrame frame;
        boolean sent;

        // START sends flag 0x00 and START_WITH_FORCE_ONLINE sends 0x01, both under the same
        // command byte. The transaction statics are neither read nor cleared on this path.
        if(val$option == EmvSwipeController.EmvOption.START) {
            frame = new CommandFrame((byte) 0x86, new byte[] {
                    ProtocolConstants.COMMAND_PREFIX,
                    0x00
            });
            sent = this$0.sendFrame(frame);
        } else if(val$option == EmvSwipeController.EmvOption.START_WITH_FORCE_ONLINE) {
            frame = new CommandFrame((byte) 0x86, new byte[] {
                    ProtocolConstants.COMMAND_PREFIX,
                    0x01
            });
            sent = this$0.sendFrame(frame);
        } else {
            this$0.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
            return;
        }

        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
