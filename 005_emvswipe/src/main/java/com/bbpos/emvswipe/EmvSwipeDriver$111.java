/*
 * Starts EMV processing with a terminal time and key data. The device-controller path matches
 * EmvSwipeDriver$109, plus a terminalTime entry. On the frame path the body starts with the prefix
 * and a start flag. If compareWithKey ranks the shared configData at or above a fixed value, the
 * key data and an optional transaction block are appended under one command byte. Otherwise the
 * short body is sent under another command byte and the key data is passed to storeKeyData.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EmvSwipeDriver$111 implements Runnable {
    private final EmvSwipeController.EmvOption val$option;
    private final String val$terminalTime;
    private final byte[] val$keyData;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$111(EmvSwipeDriver this$0, EmvSwipeController.EmvOption option,
                       String terminalTime, byte[] keyData) {
        this.this$0 = this$0;
        val$option = option;
        val$terminalTime = terminalTime;
        val$keyData = keyData;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            Hashtable opts = new Hashtable();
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

            // Hashtable rejects null values, so a null terminalTime throws NullPointerException
            // here.
            opts.put("terminalTime", val$terminalTime);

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
                EmvSwipeDriver.amount = "0";
                EmvSwipeDriver.cashbackAmount = "0";
                this$0.resetTransactionFields(null);
                EmvSwipeDriver.currencyCode = "";
            }

            opts.put("checkCardMode", com.bbpos.device.enums.CheckCardMode.INSERT);
            EmvSwipeDriver.deviceController.startEmv(opts);
            return;
        }

        EmvSwipeDriver.commandBuilder.reset();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(ProtocolConstants.COMMAND_PREFIX);

        int startValue;
        // Any option other than START, including START_WITH_FORCE_ONLINE, gives flag 1. Unlike the
        // controller path, no option is rejected here.
        if(val$option == EmvSwipeController.EmvOption.START)
            startValue = 0;
        else
            startValue = 1;
        baos.write(startValue);

        CommandFrame frame;
        boolean sent;

        // A result of zero or more selects the long form with the key data inside the frame; a
        // negative result selects the short form.
        if(EmvSwipeDriver.compareWithKey(EmvSwipeDriver.configData, HexUtil.hexToBytes("070963")) >= 0) {
            baos.write(val$keyData, 0, val$keyData.length);

            // A marker byte says whether transaction data follows: 0x01 followed by the bytes of
            // nextPayload, or a lone 0x00.
            if(EmvSwipeDriver.transactionTypeCode != null) {
                baos.write(0x01);
                byte[] payload = this$0.nextPayload();
                baos.write(payload, 0, payload.length);
                // The statics are cleared and setTransactionActive(false) runs after nextPayload
                // returns but before the frame is sent, so they are reset even if the send then
                // fails.
                EmvSwipeDriver.amount = "0";
                EmvSwipeDriver.cashbackAmount = "0";
                this$0.resetTransactionFields(null);
                EmvSwipeDriver.currencyCode = "";
                EmvSwipeDriver.setTransactionActive(false);
            } else {
                baos.write(0x00);
            }

            frame = new CommandFrame((byte) 0x87, baos.toByteArray());
            sent = this$0.sendFrame(frame);
        } else {
            frame = new CommandFrame((byte) 0x86, baos.toByteArray());
            sent = this$0.sendFrame(frame);
            // storeKeyData runs on this branch whether or not the send succeeded. The long form
            // carries the key data inside the frame instead.
            this$0.storeKeyData(val$keyData);
        }

        // Both branches share this check, so either command byte reports DEVICE_BUSY the same way.
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
