/*
 * Starts a card check or EMV transaction from many optional inputs. With the device API it gathers
 * the non-null inputs, any stored transaction amounts and selected encryption tags into one table
 * for startEmv. Otherwise it picks a command layout from which tags findTagPosition locates in the
 * shared tlvData. The simple layout is command -122 with only the header and option byte. Command
 * -121 carries the caller's data and an amount section, and later tag sets add five 16-bit values
 * plus a length-prefixed order ID and random number. Shared amount fields are reset whenever they
 * are sent.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class StartCheckCardTask implements Runnable {

	private DeviceController controller;

    /**
     * On the command path only START maps to option byte 0; any other value, including null, gives
     * 1.
     */
    private final EmvSwipeController.EmvOption emvOption;
    private final EmvSwipeController.CheckCardMode checkCardMode;
    /**
     * This and the timeout strings below are read only on the device-API path; the command path
     * never encodes them.
     */
    private final String terminalTime;
    private final String checkCardTimeout;
    private final String setAmountTimeout;
    private final String selectApplicationTimeout;
    private final String finalConfirmTimeout;
    private final String onlineProcessTimeout;
    private final String pinEntryTimeout;
    /**
     * On the command path orderId and randomNumber are decoded by HexUtil.hexToBytes; in the API
     * table they go in as plain strings.
     */
    private final String orderId;
    private final String randomNumber;
    /**
     * Passed to the device API as is; the command path ignores it.
     */
    private final Object enableDisplayText;
    /**
     * Only six keys are read from this table, from encOnlineMessageTags through encMacKey, and
     * others are ignored. It must be non-null when the device API is in use, since containsKey is
     * called on it.
     */
    private final Hashtable encryptionTags;
    /**
     * The caller's TLV bytes. On the command path they are either stored through storeTlvData or
     * appended to the -121 payload, depending on which tags tlvData holds.
     */
    private final byte[] data;
    /**
     * value1 acts as a switch: when it is negative none of the five values is written, otherwise
     * all five are sent as two bytes each.
     */
    private final int value1;
    private final int value2;
    private final int value3;
    private final int value4;
    private final int value5;

    /**
     * Stores every argument as given; nothing is checked until run.
     */
    StartCheckCardTask(DeviceController controller, EmvSwipeController.EmvOption emvOption, EmvSwipeController.CheckCardMode checkCardMode, String terminalTime,
                       String checkCardTimeout, String setAmountTimeout, String selectApplicationTimeout, String finalConfirmTimeout,
                       String onlineProcessTimeout, String pinEntryTimeout, String orderId, String randomNumber, Object enableDisplayText,
                       Hashtable encryptionTags, byte[] data, int value1, int value2, int value3, int value4, int value5) {
		this.controller = controller;

        this.emvOption = emvOption;
        this.checkCardMode = checkCardMode;
        this.terminalTime = terminalTime;
        this.checkCardTimeout = checkCardTimeout;
        this.setAmountTimeout = setAmountTimeout;
        this.selectApplicationTimeout = selectApplicationTimeout;
        this.finalConfirmTimeout = finalConfirmTimeout;
        this.onlineProcessTimeout = onlineProcessTimeout;
        this.pinEntryTimeout = pinEntryTimeout;
        this.orderId = orderId;
        this.randomNumber = randomNumber;
        this.enableDisplayText = enableDisplayText;
        this.encryptionTags = encryptionTags;

        this.data = data;
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;
        this.value4 = value4;
        this.value5 = value5;
    }

    @Override
    public final void run() {
        // A controller that is not ready drops the request without reporting any error.
        if (!controller.isReady())
            return;

        if (DeviceController.useDeviceApi) {
            // Only non-null inputs are put into the table, since Hashtable rejects null values.
            Hashtable<String, Object> parameters = new Hashtable<String, Object>();
            // InputValidator converts the local enums to device-API enums; a null result leaves
            // the entry out rather than reporting an error.
            com.bbpos.deviceapi.enums.EmvOption e_emvOption = InputValidator.toEmvOption(emvOption);
            if (e_emvOption != null) {
                parameters.put("emvOption", e_emvOption);
            }
            com.bbpos.deviceapi.enums.CheckCardMode e_checkCardMode = InputValidator.toCheckCardMode(checkCardMode);
            if (e_checkCardMode != null) {
                parameters.put("checkCardMode", e_checkCardMode);
            }
            if (terminalTime != null) {
                parameters.put("terminalTime", terminalTime);
            }
            if (checkCardTimeout != null) {
                parameters.put("checkCardTimeout", checkCardTimeout);
            }
            if (setAmountTimeout != null) {
                parameters.put("setAmountTimeout", setAmountTimeout);
            }
            if (selectApplicationTimeout != null) {
                parameters.put("selectApplicationTimeout", selectApplicationTimeout);
            }
            if (finalConfirmTimeout != null) {
                parameters.put("finalConfirmTimeout", finalConfirmTimeout);
            }
            if (onlineProcessTimeout != null) {
                parameters.put("onlineProcessTimeout", onlineProcessTimeout);
            }
            if (pinEntryTimeout != null) {
                parameters.put("pinEntryTimeout", pinEntryTimeout);
            }
            if (orderId != null) {
                // The table key is orderID, with a capital ID, unlike the field name.
                parameters.put("orderID", orderId);
            }
            if (randomNumber != null) {
                parameters.put("randomNumber", randomNumber);
            }
            if (enableDisplayText != null) {
                parameters.put("enableDisplayText", enableDisplayText);
            }

            // With a stored transaction type, the type, currency and amounts join the table. A
            // type that InputValidator cannot convert reports INPUT_INVALID and returns before
            // startEmv is called.
            if (DeviceController.transactionTypeName != null) {
                com.bbpos.deviceapi.enums.TransactionType transactionType = InputValidator.toTransactionType(DeviceController.transactionTypeName);
                if (transactionType != null) {
                    parameters.put("transactionType", transactionType);
                }
                else {
                    controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
                    return;
                }
                // These three are put without null checks, so they must be non-null here or
                // Hashtable.put throws.
                parameters.put("currencyCode", DeviceController.currencyCode);
                parameters.put("amount", DeviceController.amount);
                parameters.put("cashbackAmount", DeviceController.cashbackAmount);
                // Reset right after copying, so the next start reads the reset values unless they
                // are set again. transactionTypeName itself is left as is.
                DeviceController.amount = "0";
                DeviceController.cashbackAmount = "0";
                DeviceController.resetAmountFields(null);
                DeviceController.currencyCode = "";
            }

            // Each of the six keys is copied only when present, keeping absent entries out of the
            // table.
            if (encryptionTags.containsKey("encOnlineMessageTags")) {
                parameters.put("encOnlineMessageTags", encryptionTags.get("encOnlineMessageTags"));
            }
            if (encryptionTags.containsKey("encBatchDataTags")) {
                parameters.put("encBatchDataTags", encryptionTags.get("encBatchDataTags"));
            }
            if (encryptionTags.containsKey("encReversalDataTags")) {
                parameters.put("encReversalDataTags", encryptionTags.get("encReversalDataTags"));
            }
            if (encryptionTags.containsKey("encPinKey")) {
                parameters.put("encPinKey", encryptionTags.get("encPinKey"));
            }
            if (encryptionTags.containsKey("encDataKey")) {
                parameters.put("encDataKey", encryptionTags.get("encDataKey"));
            }
            if (encryptionTags.containsKey("encMacKey")) {
                parameters.put("encMacKey", encryptionTags.get("encMacKey"));
            }

            // The device-API path ends here; none of the command building below runs for it.
            DeviceController.deviceApi.startEmv(parameters);
            return;
        }

        DeviceController.commandBuffer.clear();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Every layout starts with the header byte and the option byte, so START gives HEADER, 00
        // and any other option gives HEADER, 01.
        baos.write(CommandCodes.HEADER);
        if (emvOption == EmvSwipeController.EmvOption.START) {
            baos.write(0);
        }
        else {
            baos.write(1);
        }

        // The UNKNOWN branch returns before this is checked, so the DEVICE_BUSY check below runs
        // only after a send attempt.
        boolean sendCommandResult = false;
        // Tag 070963 is absent from tlvData: the caller's data is stored first, and only the
        // two-byte start command -122 goes out.
        if (DeviceController.findTagPosition(DeviceController.tlvData, HexUtil.hexToBytes("070963")) < 0) {
            DeviceController.storeTlvData(data);
            sendCommandResult = controller.sendCommand(new DeviceCommand(
                    (byte) -122,
                    baos.toByteArray()));
        }
        else if (DeviceController.findTagPosition(DeviceController.tlvData, HexUtil.hexToBytes("070963")) >= 0
                && DeviceController.findTagPosition(DeviceController.tlvData, HexUtil.hexToBytes("070B61")) < 0) {
            // Reached when tag 070963 is present but 070B61 is not. Without data only the two-byte
            // -122 command is sent, and nothing is stored.
            if (data == null) {
                sendCommandResult = controller.sendCommand(new DeviceCommand(
                        (byte) -122,
                        baos.toByteArray()));
            }
            else {
                // The layout here is header, option and data, then 0x01 plus the amount block when
                // a transaction type is stored, or else a single 0x00.
                baos.write(data, 0, data.length);

                if (DeviceController.transactionTypeName != null) {
                    baos.write(0x01);
                    // The amount block is built before the shared amount fields are reset below.
                    byte[] amountData = DeviceController.buildAmountData();
                    baos.write(amountData, 0, amountData.length);
                    DeviceController.amount = "0";
                    DeviceController.cashbackAmount = "0";
                    DeviceController.resetAmountFields(null);
                    DeviceController.currencyCode = "";
                    // Also clears the online state, which the device-API path leaves alone.
                    DeviceController.setOnlineState(false);
                }
                else {
                    baos.write(0x00);
                }

                sendCommandResult = controller.sendCommand(new DeviceCommand(
                        (byte) -121,
                        baos.toByteArray()));
            }
        }
        else if (DeviceController.findTagPosition(DeviceController.tlvData, HexUtil.hexToBytes("070B61")) >= 0
                && DeviceController.findTagPosition(DeviceController.tlvData, HexUtil.hexToBytes("070B63")) < 0) {
            // Reached when tag 070B61 is present but 070B63 is not. With null data, storeTlvData
            // receives that null before the plain -122 command is sent.
            if (data == null) {
                DeviceController.storeTlvData(data);
                sendCommandResult = controller.sendCommand(new DeviceCommand(
                        (byte) -122,
                        baos.toByteArray()));
            } else {
                // Same as the earlier -121 layout, plus the optional five-value block at the end.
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

                // Each value is written as a big-endian 16-bit pair, so value1 = 300 writes 0x01,
                // 0x2C. Only the low 16 bits are kept, so value2 to value5 of -1 become FF FF.
                if (value1 >= 0) {
                    baos.write(value1 >> 8 & 0xFF);
                    baos.write(value1 & 0xFF);
                    baos.write(value2 >> 8 & 0xFF);
                    baos.write(value2 & 0xFF);
                    baos.write(value3 >> 8 & 0xFF);
                    baos.write(value3 & 0xFF);
                    baos.write(value4 >> 8 & 0xFF);
                    baos.write(value4 & 0xFF);
                    baos.write(value5 >> 8 & 0xFF);
                    baos.write(value5 & 0xFF);
                }

                sendCommandResult = controller.sendCommand(new DeviceCommand(
                        (byte) -121,
                        baos.toByteArray()));
            }
        }
        else {
            // If tag 070B63 is not found, UNKNOWN is reported and the method returns without
            // sending anything.
            if (DeviceController.findTagPosition(DeviceController.tlvData, HexUtil.hexToBytes("070B63")) < 0) {
                controller.notifyError(EmvSwipeController.Error.UNKNOWN, "");
                return;
            }
            else if (data == null) {
                DeviceController.storeTlvData(data);

                if (value1 >= 0) {
                    baos.write(value1 >> 8 & 0xFF);
                    baos.write(value1 & 0xFF);
                    baos.write(value2 >> 8 & 0xFF);
                    baos.write(value2 & 0xFF);
                    baos.write(value3 >> 8 & 0xFF);
                    baos.write(value3 & 0xFF);
                    baos.write(value4 >> 8 & 0xFF);
                    baos.write(value4 & 0xFF);
                    baos.write(value5 >> 8 & 0xFF);
                    baos.write(value5 & 0xFF);
                }

                // Length-prefixed, so orderId "0A0B0C" writes 03 0A 0B 0C, and a null orderId
                // writes one 0x00 as a zero length. The prefix is a single byte, so only lengths
                // up to 255 fit.
                if (orderId != null) {
                    byte[] bytes = HexUtil.hexToBytes(orderId);
                    baos.write(bytes.length);
                    baos.write(bytes, 0, bytes.length);
                }
                else {
                    baos.write(0x00);
                }

                if (randomNumber != null) {
                    byte[] bytes = HexUtil.hexToBytes(randomNumber);
                    baos.write(bytes.length);
                    baos.write(bytes, 0, bytes.length);
                }
                else {
                    baos.write(0x00);
                }

                sendCommandResult = controller.sendCommand(new DeviceCommand(
                        (byte) -122,
                        baos.toByteArray()));
            }
            else {
                // This is the fullest layout: header, option, data, amount flag and block, a fixed
                // 0x00, the five values, the order ID and then the random number.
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

                // This extra zero byte appears only in this layout, between the amount section and
                // the five values.
                baos.write(0x00);

                if (value1 >= 0) {
                    baos.write(value1 >> 8 & 0xFF);
                    baos.write(value1 & 0xFF);
                    baos.write(value2 >> 8 & 0xFF);
                    baos.write(value2 & 0xFF);
                    baos.write(value3 >> 8 & 0xFF);
                    baos.write(value3 & 0xFF);
                    baos.write(value4 >> 8 & 0xFF);
                    baos.write(value4 & 0xFF);
                    baos.write(value5 >> 8 & 0xFF);
                    baos.write(value5 & 0xFF);
                }

                if (orderId != null) {
                    byte[] bytes = HexUtil.hexToBytes(orderId);
                    baos.write(bytes.length);
                    baos.write(bytes, 0, bytes.length);
                }
                else {
                    baos.write(0x00);
                }

                if (randomNumber != null) {
                    byte[] bytes = HexUtil.hexToBytes(randomNumber);
                    baos.write(bytes.length);
                    baos.write(bytes, 0, bytes.length);
                }
                else {
                    baos.write(0x00);
                }

                // Data-carrying layouts use -121; -122 is sent whenever data is null or tag 070963
                // is absent.
                sendCommandResult = controller.sendCommand(new DeviceCommand(
                        (byte) -121,
                        baos.toByteArray()));
            }
        }

        // A refused send in any layout is reported as DEVICE_BUSY with an empty message.
        if (!sendCommandResult) {
            controller.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
