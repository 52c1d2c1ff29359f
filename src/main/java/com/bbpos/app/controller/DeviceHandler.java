package com.bbpos.app.controller;

import static com.bbpos.app.controller.BBDeviceController.audioHelper;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bbpos.app.controller.BBDeviceController.BatteryEvent;
import com.bbpos.app.controller.BBDeviceController.CardEvent;
import com.bbpos.app.controller.BBDeviceController.CheckCardMode;
import com.bbpos.app.controller.BBDeviceController.ConnectionHandler;
import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;
import com.bbpos.app.controller.BBDeviceController.KeyEvent;
import com.bbpos.app.controller.BBDeviceController.ReaderEvent;
import com.bbpos.app.controller.BBDeviceController.SecurityEvent;
import com.bbpos.app.controller.BBDeviceController.TransactionEvent;
import com.bbpos.controller.DeviceConfig;
import com.bbpos.emvswipe.EmvSwipeController;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The controller's engine for the newer protocol: it opens the channel of the chosen mode, turns
 * each job into a command (CommandCode plus TLV data) on the channel's queue, and turns the reader's
 * answers and events back into the controller's callbacks. Requests run on their own thread, since
 * the first one waits for the channel's handshake.
 */
final class DeviceHandler {
    /** Status of an answer (DF01): 0 is success. */
    static final String TAG_STATUS = "DF01";

    static BBDeviceController controller;
    static CommChannel channel;
    static Command pendingCommand;
    static boolean cardCheckPending = false;
    static String productId = "";
    static String ksn = "";
    static String pendingAmount = "";
    static String[] extraTags;
    static int[] tagKeys;
    static String[] tagTypes;
    static String[] tagIds;
    static String[] tagValues;
    static Hashtable<Integer, String> tagTable;
    static boolean tagsSet = false;
    private static int tagIndex = 0;
    private static int extraIndex = 0;
    private static int phase = 0;

    boolean waitingForDevice = false;
    boolean cancelled = false;
    private boolean amountRequested = false;
    /** The pending GET_EMV_CARD_DATA asks for the card number only. */
    private boolean readCardNumberOnly = false;
    private DeviceMode mode = DeviceMode.NONE;

    DeviceHandler(BBDeviceController owner) {
        controller = owner;
    }

    static void setPhase(int value) {
        phase = value;
    }

    static void resetTagLists(int index) {
        tagIndex = index;
        tagTable = null;
    }

    static void resetTagValues(int index) {
        extraIndex = index;
        tagsSet = false;
    }

    /** The channel could not start in this mode: the mode falls back to NONE. */
    static void notifyUnsupported(DeviceMode mode) {
        if (controller != null && controller.deviceHandler != null && controller.deviceHandler.mode == mode) {
            controller.deviceHandler.mode = DeviceMode.NONE;
            channel = null;
        }
    }

    final void startMode(DeviceMode newMode, BluetoothSocket socket, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, DeviceConfig config,
            boolean wakeup, Object gattLock, Hashtable<String, String> params, InputStream in, OutputStream out) {
        mode = newMode;
        CommChannel.resetEventFlags();
        channel = new CommChannel(controller, this, newMode, socket, gatt, characteristic, config, wakeup, gattLock, params, in, out);
    }

    final void releaseMode(DeviceMode oldMode) {
        if (mode != oldMode) {
            return;
        }
        if (channel != null) {
            channel.disconnect();
            channel = null;
        }
        mode = DeviceMode.NONE;
        waitingForDevice = false;
        amountRequested = false;
    }

    final DeviceMode getCurrentMode() {
        return mode;
    }

    private static void run(Runnable task) {
        new Thread(task).start();
    }

    private void send(final byte[] code, final String tlv) {
        send(code, tlv, null);
    }

    /**
     * Queues one command after the checks every request task makes. When an older audio reader is
     * driven through the EmvSwipe controller, audioJob runs instead (CMD_NOT_SUPPORT when it has no
     * such job).
     */
    private void send(final byte[] code, final String tlv, final Runnable audioJob) {
        run(() -> {
            if (channel == null) {
                controller.notifyError(ErrorCode.COMM_LINK_UNINITIALIZED);
                return;
            }
            if (!controller.isConnectionReady()) {
                controller.onNoAudioDeviceDetected();
                return;
            }
            if (channel.getType() == DeviceMode.AUDIO && !channel.ready && audioHelper == null) {
                channel.handshake();
                if (!channel.ready && audioHelper == null) {
                    return;
                }
            }
            if (audioHelper != null) {
                if (audioJob == null) {
                    controller.notifyError(ErrorCode.CMD_NOT_SUPPORT);
                } else {
                    audioJob.run();
                }
                return;
            }
            setPhase(0);
            waitingForDevice = true;
            pendingCommand = new Command(code, (byte) 0, (byte) 0, HexUtil.hexToBytes(tlv));
            channel.enqueueCommand(pendingCommand);
        });
    }

    final void initDevice() {
        pendingAmount = "";
        cardCheckPending = false;
        resetTagLists(0);
        resetTagValues(0);
    }

    final void getDeviceInfo() {
        send(CommandCode.GET_DEVICE_INFO, "", () -> audioHelper.getDeviceInfo());
    }

    final void checkCard() {
        cardCheckPending = true;
        startCheckCard(new Hashtable<String, Object>());
    }

    final void startCheckCard(Hashtable<String, Object> params) {
        run(new ProcessCardTask(this, params));
    }

    /** Cancels the reader's current job of the given code (DF59). */
    private void cancel(byte[] code, Runnable audioJob) {
        send(CommandCode.CANCEL_COMMAND, "DF5902" + HexUtil.toHexString(code), audioJob);
    }

    final void cancelCheckCard() {
        cancel(CommandCode.CHECK_CARD, () -> audioHelper.cancelCheckCard());
    }

    final void startEmv(Hashtable<String, Object> params) {
        run(new StartTransactionTask(this, params));
    }

    /**
     * Answers the reader's amount request; before any request the amount is kept and goes with the
     * next startEmv. False when the amount table cannot be encoded.
     */
    final boolean setAmount(Hashtable<String, Object> data) {
        String tlv = HexUtil.encodeAmountTlv(data.get("amount"), data.get("cashbackAmount"), data.get("currencyCode"), data.get("transactionType"));
        Object characters = data.get("currencyCharacters");
        String chars = characters == null ? "" : HexUtil.encodeTlv(characters, "DF32");
        if (tlv == null || tlv.isEmpty() || chars == null) {
            controller.notifyError(ErrorCode.INPUT_INVALID);
            return false;
        }
        if (audioHelper != null) {
            Object type = data.get("transactionType");
            return audioHelper.setAmount(String.valueOf(data.get("amount")), String.valueOf(data.get("cashbackAmount")), (String) data.get("currencyCode"),
                    type instanceof Enum ? EmvSwipeController.TransactionType.valueOf(((Enum<?>) type).name()) : null);
        }
        if (amountRequested) {
            amountRequested = false;
            send(CommandCode.SET_AMOUNT, tlv + chars);
        } else {
            pendingAmount = tlv + chars;
        }
        return true;
    }

    final void cancelSetAmount() {
        amountRequested = false;
        cancel(CommandCode.SET_AMOUNT, () -> audioHelper.cancelSetAmount());
    }

    final void selectApplication(int index) {
        send(CommandCode.SELECT_APPLICATION, HexUtil.encodeTlv(index, "DF24"), () -> audioHelper.selectApplication(index));
    }

    final void cancelSelectApplication() {
        cancel(CommandCode.SELECT_APPLICATION, () -> audioHelper.cancelSelectApplication());
    }

    final void sendOnlineProcessResult(String tlv) {
        if (!HexUtil.isHexString(tlv)) {
            controller.notifyError(ErrorCode.INPUT_INVALID);
            return;
        }
        send(CommandCode.ONLINE_PROCESS_RESULT, HexUtil.encodeTlv(tlv, "DF3B"), () -> audioHelper.sendOnlineProcessResult(tlv));
    }

    final void sendTerminalTime(String terminalTime) {
        if (terminalTime == null || !terminalTime.matches("\\d{12}")) {
            controller.notifyError(ErrorCode.INPUT_INVALID);
            return;
        }
        send(CommandCode.TERMINAL_TIME, HexUtil.encodeTerminalTime(terminalTime), () -> audioHelper.sendTerminalTime(terminalTime));
    }

    final void sendFinalConfirmResult(boolean confirmed) {
        send(CommandCode.FINAL_CONFIRM, HexUtil.encodeTlv(!confirmed, "DE"), () -> audioHelper.sendFinalConfirmResult(confirmed));
    }

    final void sendVerifyIDResult(boolean result) {
        send(CommandCode.VERIFY_ID_RESULT, HexUtil.encodeTlv(!result, "DE"), () -> audioHelper.sendVerifyIDResult(result));
    }

    final void cancelOperation() {
        cancelled = true;
        run(new CancelTransactionTask(this));
    }

    final void getEmvCardData() {
        readCardNumberOnly = false;
        send(CommandCode.GET_EMV_CARD_DATA, "", () -> audioHelper.getEmvCardData());
    }

    final void getEmvCardNumber() {
        readCardNumberOnly = true;
        send(CommandCode.GET_EMV_CARD_DATA, "", () -> audioHelper.getEmvCardNumber());
    }

    final void startPinEntry(Hashtable<String, Object> params) {
        run(new PinRequestTask(this, params == null ? new Hashtable<String, Object>() : params));
    }

    final void startGetPhoneNumber() {
        send(CommandCode.GET_PHONE_NUMBER, "");
    }

    final void cancelGetPhoneNumber() {
        cancel(CommandCode.GET_PHONE_NUMBER, null);
    }

    final void enableInputAmount(Hashtable<String, Object> params) {
        Object characters = params == null ? null : params.get("currencyCharacters");
        String chars = characters == null ? "" : HexUtil.encodeTlv(characters, "DF32");
        if (chars == null) {
            controller.notifyError(ErrorCode.INPUT_INVALID);
            return;
        }
        send(CommandCode.ENABLE_INPUT_AMOUNT, chars);
    }

    final void disableInputAmount() {
        send(CommandCode.DISABLE_INPUT_AMOUNT, "");
    }

    final void encryptData(Hashtable<String, Object> params) {
        Object data = params == null ? null : params.get("data");
        if (!(data instanceof String) || !HexUtil.isHexString((String) data)) {
            controller.notifyError(ErrorCode.INPUT_INVALID);
            return;
        }
        send(CommandCode.ENCRYPT_DATA, HexUtil.encodeTlv(data, "DF1B"), () -> audioHelper.encryptData((String) data));
    }

    /** Serial number (first data block), then the KSN (second) through setDataString. */
    final void getSerialNumber() {
        run(new SendFirstDataBlockTask(this));
    }

    final void setDataString(String data) {
        run(new SendSecondDataBlockTask(this));
    }

    final void updateDeviceSettings(Hashtable<String, Object> settings) {
        sendSettings(settings, "DF40");
    }

    final void setDeviceOption(Hashtable<String, Object> options) {
        sendSettings(options, "DF41");
    }

    final void setDeviceParam(Hashtable<String, Object> params) {
        sendSettings(params, "DF42");
    }

    /** Each entry "TAG" -> value becomes one TLV of the settings command, after the kind tag. */
    private void sendSettings(Hashtable<String, Object> table, String kind) {
        if (table == null || table.isEmpty()) {
            controller.notifyError(ErrorCode.INPUT_INVALID);
            return;
        }
        StringBuilder sb = new StringBuilder(kind + "00");
        for (String tag : table.keySet()) {
            String tlv = HexUtil.isHexString(tag) ? HexUtil.encodeTlv(table.get(tag), tag) : null;
            if (tlv == null) {
                controller.notifyError(ErrorCode.INPUT_INVALID);
                return;
            }
            sb.append(tlv);
        }
        send(CommandCode.SET_DEVICE_SETTINGS, sb.toString());
    }

    final void sendCommandString(String tlv) {
        if (!HexUtil.isHexString(tlv)) {
            controller.notifyError(ErrorCode.INPUT_INVALID);
            return;
        }
        send(CommandCode.TLV_COMMAND, tlv);
    }

    final void setIndexedArrays(Hashtable<Integer, String[]> arrays) {
        run(new SetTerminalTagsTask(this, arrays));
    }

    final void sendCardCommand(String apdu) {
        run(new SendPlainDataTask(this, apdu));
    }

    /**
     * Sends the next stored APDU of setIndexedArrays as the other facade copy's engine lays it out:
     * DF2B holding the entry's id (seven bytes), its type and the APDU, then for type 15 the next
     * extra tag as DF2C. The answers are reported together after the last.
     */
    final void applyTags() {
        if (tagValues == null || tagIndex >= tagValues.length) {
            return;
        }
        String apdu = tagValues[tagIndex].length() % 2 == 0 ? tagValues[tagIndex] : "0" + tagValues[tagIndex];
        String data = "DF2B" + HexUtil.intToHex(apdu.length() / 2 + 8) + tagIds[tagIndex] + tagTypes[tagIndex] + apdu;
        if ("15".equals(tagTypes[tagIndex]) && extraTags != null && extraIndex < extraTags.length) {
            data += HexUtil.encodeTlv(extraTags[extraIndex++], "DF2C");
        }
        pendingCommand = new Command(CommandCode.SEND_PLAIN_DATA, (byte) 0, (byte) 0, HexUtil.hexToBytes(data));
        channel.enqueueCommand(pendingCommand);
    }

    /** The named values of a card: tag to key, ASCII values marked with a leading '*'. */
    static final String[][] CARD_TAGS = {{"5A", "maskedPAN"}, {"5F20", "*cardholderName"}, {"5F24", "expiryDate"}, {"5F30", "serviceCode"},
            {"C0", "ksn"}, {"C2", "encTrack1"}, {"C3", "encTrack2"}, {"C4", "encTrack3"}, {"C7", "epb"}};

    /** The named values of the device info answer (as the other facade copy's engine names them). */
    static final String[][] DEVICE_INFO_TAGS = {{"D3", "productId"}, {"D7", "*firmwareVersion"}, {"D8", "uid"}, {"DF10", "*coprocessorVersion"},
            {"DF25", "vendorID"}, {"DF5D", "*deviceSettingVersion"}, {"DF5E", "*terminalSettingVersion"}, {"DF826E", "*serialNumber"},
            {"DF6B", "isCharging"}, {"DF6C", "isUsbConnected"}};

    /** Tag to named value per the table; other tags keep their tag as key. */
    static Hashtable<String, String> toTable(List<PosListener.Tlv> tlvs, String[][] names) {
        Hashtable<String, String> table = new Hashtable<>();
        for (PosListener.Tlv t : tlvs) {
            String key = t.tag;
            String value = t.value;
            for (String[] n : names) {
                if (n[0].equals(t.tag)) {
                    key = n[1];
                    if (key.startsWith("*")) {
                        key = key.substring(1);
                        value = new String(HexUtil.hexToBytes(value), StandardCharsets.US_ASCII).replace("\u0000", "");
                    }
                }
            }
            table.put(key, value);
        }
        return table;
    }

    /**
     * The device info: the named tags, the battery voltage (DF69, millivolts) as "batteryLevel" in
     * volts with two decimals and its charge (DF6A) as "batteryPercentage"; booleans as true/false.
     */
    static Hashtable<String, String> parseDeviceInfo(List<PosListener.Tlv> tlvs) {
        Hashtable<String, String> info = toTable(tlvs, DEVICE_INFO_TAGS);
        info.remove("DF69");
        info.remove("DF6A");
        for (String key : new String[] {"isCharging", "isUsbConnected"}) {
            if (info.containsKey(key)) {
                info.put(key, Integer.parseInt(info.get(key), 16) != 0 ? "true" : "false");
            }
        }
        String mv = PosListener.findTlv(tlvs, "DF69").value;
        if (mv != null) {
            int v = Integer.parseInt(mv, 16);
            info.put("batteryLevel", String.format("%d.%02d", v / 1000, v % 1000 / 10));
        }
        String percent = PosListener.findTlv(tlvs, "DF6A").value;
        if (percent != null) {
            info.put("batteryPercentage", String.valueOf(Integer.parseInt(percent, 16)));
        }
        return info;
    }

    private static int byteOf(List<PosListener.Tlv> tlvs, String tag) {
        String v = PosListener.findTlv(tlvs, tag).value;
        return v == null || v.isEmpty() ? -1 : Integer.parseInt(v.substring(0, 2), 16);
    }

    private static <E> E pick(E[] values, int ordinal) {
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : null;
    }

    /** The error of a failed answer's status: 1 not available, 2 busy, 3 invalid input, 4 timeout. */
    static ErrorCode errorOf(int status) {
        ErrorCode[] codes = {ErrorCode.CMD_NOT_AVAILABLE, ErrorCode.DEVICE_BUSY, ErrorCode.INPUT_INVALID, ErrorCode.TIMEOUT};
        return status >= 1 && status <= codes.length ? codes[status - 1] : ErrorCode.UNKNOWN;
    }

    /** True when the message's code answers the request code. */
    private static boolean answers(byte[] code, byte[] request) {
        return Arrays.equals(code, CommandCode.responseTo(request));
    }

    /**
     * A whole message from the reader, joined from its chunks by the channel: the answer to one of
     * the host's requests (code plus one), or a request or report of the reader (0x70 nn).
     */
    final void handleResponse(byte[] message, boolean duplicate) {
        if (duplicate) {
            return;
        }
        Command response = Command.decode(message);
        if (response == null) {
            controller.notifyInfoString("CRC error");
            controller.notifyError(ErrorCode.CRC_ERROR);
            return;
        }
        String tlvHex = HexUtil.toHexString(response.getData());
        List<PosListener.Tlv> tlvs = PosListener.parseTlv(tlvHex);
        byte[] code = response.getCode();
        if (code[0] == 0x70 || code[0] == 0x71) {
            handleEvent(code, tlvHex, tlvs);
            return;
        }
        waitingForDevice = false;
        int status = byteOf(tlvs, TAG_STATUS);
        if (status > 0) {
            controller.notifyError(errorOf(status));
            return;
        }
        // the data of an answer or request (card data, TLV for the server, APDU answer) is the value of DF54
        String data = PosListener.findTlv(tlvs, "DF54").value;
        if (answers(code, CommandCode.GET_DEVICE_INFO)) {
            controller.onReturnDeviceInfo(parseDeviceInfo(tlvs));
        } else if (answers(code, CommandCode.CHECK_CARD)) {
            cardCheckPending = false;
            CardEvent result = pick(CardEvent.values(), byteOf(tlvs, "DF51"));
            if (result != null) {
                controller.onReturnCheckCardResult(result, toTable(PosListener.parseTlv(data), CARD_TAGS));
            }
        } else if (answers(code, CommandCode.CANCEL_COMMAND)) {
            String cancelled = PosListener.findTlv(tlvs, "DF59").value;
            if (cancelled != null && cancelled.equals(HexUtil.toHexString(CommandCode.CHECK_CARD))) {
                controller.onReturnCancelCheckCardResult(true);
            }
        } else if (answers(code, CommandCode.ENCRYPT_PIN)) {
            KeyEvent result = byteOf(tlvs, "DF58") < 0 ? KeyEvent.ENTERED : pick(KeyEvent.values(), byteOf(tlvs, "DF58"));
            Hashtable<String, String> pin = toTable(tlvs, CARD_TAGS);
            pin.remove("DF58");
            if (result != null) {
                controller.onReturnPinEntryResult(result, pin);
            }
        } else if (answers(code, CommandCode.GET_PHONE_NUMBER)) {
            SecurityEvent result = pick(SecurityEvent.values(), byteOf(tlvs, "DF57"));
            if (result != null) {
                controller.onReturnPhoneNumber(result, data == null ? "" : new String(HexUtil.hexToBytes(data), StandardCharsets.US_ASCII));
            }
        } else if (answers(code, CommandCode.ENCRYPT_DATA)) {
            controller.onReturnEncryptDataResult(true, toTable(tlvs, CARD_TAGS));
        } else if (answers(code, CommandCode.GET_EMV_CARD_DATA)) {
            if (readCardNumberOnly) {
                String pan = PosListener.findTlv(tlvs, "5A").value;
                controller.onReturnEmvCardNumber(pan == null ? "" : pan.replaceAll("[Ff]", "X").replaceAll("X+$", ""));
            } else {
                controller.onReturnEmvCardDataResult(true, data);
            }
        } else if (answers(code, CommandCode.ENABLE_INPUT_AMOUNT)) {
            controller.onReturnEnableInputAmountResult(true);
        } else if (answers(code, CommandCode.DISABLE_INPUT_AMOUNT)) {
            controller.onReturnDisableInputAmountResult(true);
        } else if (answers(code, CommandCode.SEND_DATA_BLOCK)) {
            controller.notifyResponseText(data);
        } else if (answers(code, CommandCode.SET_DEVICE_SETTINGS)) {
            controller.notifyStateMap(true, toTable(tlvs, DEVICE_INFO_TAGS));
        } else if (answers(code, CommandCode.TLV_COMMAND)) {
            controller.notifyMessageText(tlvHex);
        } else if (answers(code, CommandCode.SEND_PLAIN_DATA)) {
            if (tagValues != null && tagTable != null && tagIndex < tagValues.length) {
                tagTable.put(tagKeys[tagIndex++], data == null ? "" : data);
                if (tagIndex < tagValues.length) {
                    applyTags();
                } else {
                    controller.onReturnViposBatchExchangeApduResult(tagTable);
                    resetTagLists(0);
                }
            } else {
                controller.onReturnViposExchangeApduResult(data);
            }
        }
    }

    private void handleEvent(byte[] code, String tlvHex, List<PosListener.Tlv> tlvs) {
        String data = PosListener.findTlv(tlvs, "DF54").value;
        if (Arrays.equals(code, CommandCode.WAITING_FOR_CARD)) {
            controller.notifyCheckCardMode(pick(CheckCardMode.values(), byteOf(tlvs, "DF0E")));
        } else if (Arrays.equals(code, CommandCode.REQUEST_SET_AMOUNT)) {
            amountRequested = true;
            controller.onRequestSetAmount();
        } else if (Arrays.equals(code, CommandCode.REQUEST_SELECT_APPLICATION)) {
            // DF55: the application labels in ASCII, each ended by 00
            List<String> apps = new ArrayList<>();
            for (String label : new String(HexUtil.hexToBytes(PosListener.findTlv(tlvs, "DF55").value), StandardCharsets.US_ASCII).split("\u0000")) {
                if (!label.isEmpty()) {
                    apps.add(label);
                }
            }
            controller.onRequestSelectApplication(apps, false);
        } else if (Arrays.equals(code, CommandCode.REQUEST_ONLINE_PROCESS)) {
            controller.onRequestOnlineProcess(data);
        } else if (Arrays.equals(code, CommandCode.REQUEST_TERMINAL_TIME)) {
            controller.onRequestTerminalTime();
        } else if (Arrays.equals(code, CommandCode.REQUEST_FINAL_CONFIRM)) {
            controller.onRequestFinalConfirm();
        } else if (Arrays.equals(code, CommandCode.REQUEST_DISPLAY_TEXT)) {
            ConnectionHandler text = pick(ConnectionHandler.values(), byteOf(tlvs, "DF53"));
            if (text != null) {
                controller.onRequestDisplayText(text);
            }
        } else if (Arrays.equals(code, CommandCode.REQUEST_CLEAR_DISPLAY)) {
            controller.onRequestClearDisplay();
        } else if (Arrays.equals(code, CommandCode.REQUEST_PIN_ENTRY)) {
            controller.onRequestPinEntry(ReaderEvent.KEYPAD);
        } else if (Arrays.equals(code, CommandCode.REQUEST_VERIFY_ID)) {
            controller.onRequestVerifyID(data);
        } else if (Arrays.equals(code, CommandCode.TRANSACTION_RESULT)) {
            cancelled = false;
            amountRequested = false;
            TransactionEvent result = pick(TransactionEvent.values(), byteOf(tlvs, "DF52"));
            if (result != null) {
                controller.onReturnTransactionResult(result);
            }
        } else if (Arrays.equals(code, CommandCode.BATTERY_LOW)) {
            BatteryEvent level = pick(BatteryEvent.values(), byteOf(tlvs, "DF56"));
            if (level != null) {
                controller.onBatteryLow(level);
            }
        } else if (Arrays.equals(code, CommandCode.BATCH_DATA)) {
            controller.onReturnBatchData(data);
        } else if (Arrays.equals(code, CommandCode.REVERSAL_DATA)) {
            controller.onReturnReversalData(data);
        } else if (Arrays.equals(code, CommandCode.AMOUNT_ENTERED)) {
            Hashtable<String, String> amount = new Hashtable<>();
            String field = PosListener.findTlv(tlvs, "DF24").value;
            if (field != null && field.length() >= 28) {
                amount.put("amount", field.substring(0, 12));
                amount.put("cashbackAmount", field.substring(12, 24));
                amount.put("currencyCode", field.substring(24, 28));
            }
            controller.onReturnAmount(amount);
        }
    }
}
