package com.bbpos.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;

import com.bbpos.command.BBDeviceController.CardCheckResult;
import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.DisplayMessage;
import com.bbpos.command.BBDeviceController.ErrorCode;
import com.bbpos.command.BBDeviceController.InputSource;
import com.bbpos.command.BBDeviceController.PinEntryResult;
import com.bbpos.command.BBDeviceController.TerminalSettingResult;
import com.bbpos.command.BBDeviceController.TransactionResult;
import com.bbpos.task.Checksum;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * The engine behind {@link BBDeviceController}: it owns the transport mode and its
 * {@link CommLink}, runs each request on a worker thread (the request builders wait for the
 * handshake), and decodes the reader's answers and requests into listener callbacks.
 *
 * <p>The reader's messages carry TLV data. Tags the decoder reads: DF01 status (00 done, 01 not
 * available, 02 busy, 03 invalid input, 04 timeout), DF51 card-check result, DF52 transaction
 * result and DF53 display message (each the ordinal of the listener's enum), DF54 the TLV handed
 * on (card data, online request), DF55 application names; the device information tags D3, D7,
 * D8, DF10, DF25, DF5D, DF5E and DF826E.
 */
final class AudioRouting {
    static CommLink commLink;
    static BBDeviceController controller;
    /** The request sent last, for a resend. */
    static ProtocolFrame pendingFrame;
    /** Amount data given before the transaction starts (DF24), sent with the start. */
    static String pendingData = "";
    static boolean audioPending;
    static boolean btConnectPending;
    static String firmwareVersion = "";
    static String productId = "";
    /** A transaction runs: answers are awaited with one resend only. */
    static boolean emvMode;
    static boolean deviceInfoPending;
    static boolean extendedInfo;
    static boolean readCardNumberOnly;
    static boolean checkCardPending;
    static boolean waitingForResponse;
    static String pendingResponse;
    static List<Hashtable<String, Object>> pendingResults = new ArrayList<Hashtable<String, Object>>();

    /** The APDU batch: per entry its key, tag, id and data, answered into pendingTable. */
    static int[] keyOrder;
    static String[] tags;
    static String[] ids;
    static String[] values;
    static String[] extraTags;
    static Hashtable pendingTable;
    static boolean batchReady;
    private static int batchIndex;
    private static int tagIndex;
    private static int retryCount;

    private static ConnectionType mode = ConnectionType.NONE;

    /** How the last CAPK list was asked for: 1 over USB (with the DF824A field), else 0. */
    int connectionMode;
    /** A CAPK list being collected; null until the answer comes. */
    Object pendingInfo;

    AudioRouting(BBDeviceController owner) {
        controller = owner;
    }

    static ConnectionType getMode() {
        return mode;
    }

    static ConnectionType getConnectionType() {
        return mode;
    }

    /** Ends the given mode if it is the current one: its link is closed and the mode is NONE. */
    static void setMode(ConnectionType ended) {
        if (mode != ended) {
            return;
        }
        if (commLink != null) {
            commLink.disconnect();
            commLink = null;
        }
        mode = ConnectionType.NONE;
        emvMode = false;
        if (ended == ConnectionType.USB && controller != null) {
            controller.mainHandler.post(() -> controller.listener.onUsbDisconnected());
        } else if (ended == ConnectionType.SERIAL && controller != null) {
            controller.mainHandler.post(() -> controller.listener.onSerialDisconnected());
        }
    }

    static void setRetryCount(int count) {
        retryCount = count;
        if (commLink != null) {
            commLink.retryCount = count;
        }
    }

    /** The auto-configuration settings for the next audio session ("" for none). */
    static void setKeyName(String name) {
        RuntimeFlags.autoConfig = name == null ? "" : name;
    }

    /** Cancels a running audio auto configuration. */
    static void startAudioSearch() {
        RuntimeFlags.reset();
        if (BBDeviceController.emvSwipeController != null) {
            BBDeviceController.emvSwipeController.cancelAutoConfig();
        }
    }

    static void updateState(boolean transactionRunning) {
        emvMode = transactionRunning;
    }

    static void resetBatchIndex(int index) {
        batchIndex = index;
    }

    static void resetTags(int index) {
        tagIndex = index;
    }

    /** Sends the next entry of the APDU batch, or hands the answers to the listener when all are in. */
    static void refreshState() {
        if (values == null || batchIndex >= values.length) {
            batchReady = false;
            Hashtable result = pendingTable;
            controller.mainHandler.post(() -> controller.listener.onReturnViposBatchApduResult(result));
            return;
        }
        String data = "DF2B" + ByteUtil.intToHex(values[batchIndex].length() / 2 + 8) + ids[batchIndex] + tags[batchIndex]
                + (values[batchIndex].length() % 2 == 0 ? values[batchIndex] : "0" + values[batchIndex]);
        if ("15".equals(tags[batchIndex]) && extraTags != null && tagIndex < extraTags.length) {
            data += ByteUtil.encodeTag(extraTags[tagIndex++], "DF2C");
        }
        pendingFrame = new ProtocolFrame(CommandCode.EXCHANGE_APDU, (byte) 0, (byte) 0, ByteUtil.hexToBytes(data));
        commLink.sendFrame(pendingFrame);
    }

    /** Opens the link of a transport; the handshake follows with the first request. */
    final void startConnection(ConnectionType type, BluetoothSocket socket, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
            Transaction gattInput, boolean wakeUp, Object gattLock, Hashtable deviceInfo, InputStream in, OutputStream out,
            InputStream usbIn, OutputStream usbOut) {
        if (commLink != null) {
            commLink.disconnect();
        }
        mode = type;
        boolean streams = type == ConnectionType.USB;
        commLink = new CommLink(controller, this, type, socket, gatt, characteristic, gattInput,
                wakeUp || type == ConnectionType.BLUETOOTH_2 || type == ConnectionType.BLUETOOTH_4, gattLock, deviceInfo,
                streams ? usbIn : in, streams ? usbOut : out);
        if (type == ConnectionType.AUDIO) {
            RuntimeFlags.started = true;
            RuntimeFlags.active = true;
        } else if (type == ConnectionType.SERIAL) {
            controller.mainHandler.post(() -> controller.listener.onSerialConnected());
        } else if (type == ConnectionType.USB) {
            controller.mainHandler.post(() -> controller.listener.onUsbConnected());
        }
    }

    /** Prepares the engine for a fresh link: nothing is pending. */
    final void prepare() {
        pendingFrame = null;
        pendingData = "";
        emvMode = false;
        batchReady = false;
        waitingForResponse = false;
        retryCount = 0;
    }

    /** Resets the link: what was pending is dropped and the reader is greeted again at once. */
    final void initialize() {
        reset();
        if (commLink != null) {
            run(commLink::waitForReady);
        }
    }

    /** The headset was pulled: what was queued for the reader is dropped. */
    final void reset() {
        prepare();
        if (commLink != null) {
            commLink.reset();
        }
    }

    private void run(Runnable request) {
        new Thread(request).start();
    }

    // Requests, by the job each runs.
    final void powerOffIcc() { run(new PowerOffIccTask(this)); }
    final void cancelCheckCard() { run(new CancelCheckCardTask(this)); }
    final void bypassPin() { run(new BypassPinTask(this)); }
    final void cancelSelectApplication() { run(new CancelSelectApplicationCommand(this)); }
    final void cancelSetAmount() { run(new CancelSetAmountTask(this)); }
    final void getEmvCardData() { run(new GetEmvCardDataTask(this)); }
    final void getDeviceInfo() { run(new GetDeviceInfoTask(this)); }
    final void getEmvCardNumber() { run(new GetEmvCardNumberTask(this)); }
    final void powerOnIcc() { run(new PowerOnIccCommand(this)); }
    final void getKsn() { run(new GetKsnTask(this)); }
    final void getCapkList() { run(new GetCapkListTask(this)); }
    final void getEmvReportList() { run(new GetEmvReportListTask(this)); }
    final void cancelPinEntryCommand() { run(new CancelPinEntryCommand(this)); }
    final void enableSwitch() { run(new EnableSwitchTask(this)); }
    final void getDeviceInfoWithFlag() { run(new GetDeviceInfoWithFlagTask(this)); }
    final void checkCard(Hashtable params) { run(new CheckCardTask(this, params)); }
    final void checkCardWithOptions(Hashtable params) { run(new CheckCardOptionsTask(this, params)); }
    final void findCapkLocation(Hashtable params) { run(new FindCapkLocationTask(this, params)); }
    final void batchExchange(Hashtable params) { run(new BatchExchangeTask(this, params)); }
    final void selectApplicationWithOptions(Hashtable params) { run(new SelectApplicationTask(this, params)); }
    final void selectApplicationWithOptions2(Hashtable params) { run(new SelectApplicationTask2(this, params)); }
    final void encryptPin(Hashtable params) { run(new EncryptPinCommand(this, params)); }
    final void startEmvWithOption(Hashtable params) { emvMode = true; run(new EmvStartTask(this, params)); }
    final void getEmvReport(String hex) { run(new GetEmvReportTask(this, hex)); }
    final void exchangeApdu(String apdu) { run(new ExchangeApduTask(this, apdu)); }
    final void sendApdu(String apdu) { run(new SendApduCommand(this, apdu)); }
    final void readTag(String tag) { run(new ReadTagCommand(this, tag)); }
    final void sendOnlineProcessResult(String tlv) { run(new OnlineProcessResultCommand(this, tlv)); }
    final void sendPinEntryResult(String pin) { run(new PinEntryResultCommand(this, pin)); }
    final void sendTerminalTime(String time) { run(new TerminalTimeCommand(this, time)); }
    final void sendRawData(String data) { run(new RawDataCommand(this, data)); }
    final void selectApplication(int index) { run(new SelectApplicationCommand(this, index)); }
    final void sendFinalConfirmResult(boolean confirmed) { run(new FinalConfirmCommand(this, confirmed)); }
    final void sendVerifyIdResult(boolean verified) { run(new VerifyIdResultCommand(this, verified)); }
    final void getEmvCardBalance(Hashtable params) { send(CommandCode.GET_EMV_CARD_BALANCE, BBDeviceController.buildSignatureString(params)); }
    final void getEmvLoadLog(Hashtable params) { send(CommandCode.GET_EMV_LOAD_LOG, BBDeviceController.buildSignatureString(params)); }
    final void getCapkDetail(String location) { send(CommandCode.GET_CAPK_DETAIL, ByteUtil.encodeTag(location, "DF824A")); }
    final void getEmvTransactionLog(Hashtable params) { send(CommandCode.GET_EMV_TRANSACTION_LOG, BBDeviceController.buildSignatureString(params)); }

    /** A PIN the host cannot send: the listener is asked for the PIN again. */
    final void handleInvalidPin() {
        controller.mainHandler.post(() -> controller.listener.onRequestPinEntry(InputSource.PHONE));
    }

    /** Starts an audio auto configuration, now or with the next audio session. */
    final void startAutoConfig() {
        if (BBDeviceController.emvSwipeController != null) {
            BBDeviceController.emvSwipeController.startAutoConfig();
        } else {
            RuntimeFlags.setEnabled(true);
        }
    }

    /** Encrypts the table's "data" on the reader. */
    final void encryptData(Hashtable params) {
        if (BBDeviceController.emvSwipeController != null) {
            BBDeviceController.emvSwipeController.encryptDataWithSettings(params);
            return;
        }
        String data = params == null ? null : ByteUtil.encodeTag(params.get("data"), "DF1B");
        if (data == null) {
            controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            return;
        }
        send(CommandCode.ENCRYPT_DATA, data);
    }

    /** Loads a terminal key (hex) into the reader. */
    final void injectTerminalKey(String keyHex) {
        if (keyHex == null || keyHex.length() == 0 || !ByteUtil.isHex(keyHex)) {
            controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            return;
        }
        send(CommandCode.INJECT_KEY, ByteUtil.encodeTag(keyHex, "DF1C"));
    }

    /** Writes terminal settings: the table's tags (keys) and hex values as one TLV string. */
    final void updateTerminalSettings(Hashtable params) {
        updateTerminalSetting(BBDeviceController.buildSignatureString(params));
    }

    /** Writes a terminal setting given as TLV hex. */
    final void updateTerminalSetting(String tlv) {
        if (BBDeviceController.emvSwipeController != null) {
            BBDeviceController.emvSwipeController.updateTerminalSetting(tlv);
            return;
        }
        if (!ByteUtil.isHex(tlv)) {
            controller.reportErrorCode(ErrorCode.INPUT_INVALID, "Invalid HEX string");
            return;
        }
        send(CommandCode.TLV_COMMAND, tlv);
    }

    /** Loads a CAPK into the reader. */
    final void updateCapk(CapkRecord capk) {
        if (capk == null) {
            controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            return;
        }
        String tlv = "";
        String[][] fields = {{capk.location, "DF824A"}, {capk.rid, "DF824B"}, {capk.index, "DF824C"}, {capk.exponent, "DF824D"},
                {capk.modulus, "DF824E"}, {capk.checksum, "DF824F"}};
        for (String[] field : fields) {
            if (field[0] != null && field[0].length() > 0) {
                String encoded = ByteUtil.isHex(field[0]) ? ByteUtil.encodeTag(field[0], field[1]) : null;
                if (encoded == null) {
                    controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
                    return;
                }
                tlv += encoded;
            }
        }
        send(CommandCode.UPDATE_CAPK, tlv);
    }

    /** Answers the reader's amount request; false when the amount cannot be encoded. */
    final boolean setAmount(Hashtable params) {
        Object amount = params.get("amount");
        String field = ByteUtil.encodeAmountField(amount, params.get("cashbackAmount"), params.get("currencyCode"), params.get("transactionType"));
        if (amount == null || field == null) {
            controller.reportErrorCode(ErrorCode.INPUT_INVALID, "");
            return false;
        }
        if (!emvMode) {
            // before a transaction: sent with its start
            pendingData = field;
            return true;
        }
        send(CommandCode.SET_AMOUNT, field);
        return true;
    }

    private void send(byte[] code, String tlvHex) {
        run(() -> {
            if (commLink == null) {
                controller.reportErrorCode(ErrorCode.COMM_LINK_UNINITIALIZED, "");
                return;
            }
            setRetryCount(0);
            pendingFrame = new ProtocolFrame(code, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlvHex));
            commLink.sendFrame(pendingFrame);
        });
    }

    /** Tag to value of a TLV block (constructed tags also give their inner tags). */
    static Hashtable<String, String> parseTlv(byte[] data) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (String[] field : fields(data)) {
            table.put(field[0], field[1]);
            if ((Integer.parseInt(field[0].substring(0, 2), 16) & 0x20) != 0) { // constructed
                table.putAll(parseTlv(ByteUtil.hexToBytes(field[1])));
            }
        }
        return table;
    }

    /** The values of the top-level fields of a TLV block, in order (a log's records). */
    static String[] fieldValues(byte[] data) {
        return fields(data).stream().map(field -> field[1]).toArray(String[]::new);
    }

    /** The top-level fields of a TLV block in order, each {tag, value} in hex; a field that overruns the block ends it. */
    private static List<String[]> fields(byte[] data) {
        List<String[]> fields = new ArrayList<String[]>();
        int i = 0;
        while (i < data.length) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i] & 0x80) != 0) {
                    i++;
                }
                i++;
            }
            if (i >= data.length) {
                break;
            }
            String tag = ByteUtil.bytesToHex(Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int n = length & 0x7F;
                if (n > 3) {
                    break;
                }
                length = 0;
                for (int k = 0; k < n && i < data.length; k++) {
                    length = (length << 8) | (data[i++] & 0xFF);
                }
            }
            if (i + length > data.length) {
                break;
            }
            fields.add(new String[] {tag, ByteUtil.bytesToHex(Arrays.copyOfRange(data, i, i + length))});
            i += length;
        }
        return fields;
    }

    /** A message from the reader: an answer to the last request, or a request of its own. */
    final void handleResponse(byte[] message, boolean duplicate) {
        if (message.length < 6 || Checksum.compute(Arrays.copyOf(message, message.length - 1)) != message[message.length - 1]) {
            controller.reportErrorCode(ErrorCode.CRC_ERROR, "");
            return;
        }
        if (duplicate) {
            return;
        }
        ProtocolFrame frame = new ProtocolFrame(message);
        byte[] code = frame.getHeader();
        Hashtable<String, String> tlv = parseTlv(frame.getData());
        BBDeviceController c = controller;
        String status = tlv.get("DF01");
        if (status != null && !status.equals("00")) {
            ErrorCode error = status.equals("01") ? ErrorCode.CMD_NOT_AVAILABLE : status.equals("02") ? ErrorCode.DEVICE_BUSY
                    : status.equals("03") ? ErrorCode.INPUT_INVALID : status.equals("04") ? ErrorCode.TIMEOUT : ErrorCode.UNKNOWN;
            emvMode = false;
            c.reportErrorCode(error, "");
            return;
        }
        String data = tlv.containsKey("DF54") ? tlv.get("DF54") : "";
        if (is(code, CommandCode.responseTo(CommandCode.GET_DEVICE_INFO))) {
            Hashtable<String, String> info = new Hashtable<String, String>();
            info.put("productId", value(tlv, "D3"));
            info.put("firmwareVersion", ascii(value(tlv, "D7")));
            info.put("uid", value(tlv, "D8"));
            info.put("coprocessorVersion", ascii(value(tlv, "DF10")));
            info.put("vendorID", value(tlv, "DF25"));
            info.put("deviceSettingVersion", ascii(value(tlv, "DF5D")));
            info.put("terminalSettingVersion", ascii(value(tlv, "DF5E")));
            info.put("serialNumber", ascii(value(tlv, "DF826E")).replace("\u0000", ""));
            firmwareVersion = info.get("firmwareVersion");
            deviceInfoPending = false;
            c.mainHandler.post(() -> c.listener.onReturnDeviceInfo(info));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_KSN))) {
            c.mainHandler.post(() -> c.listener.onReturnKsn(tlv));
        } else if (is(code, CommandCode.responseTo(CommandCode.CHECK_CARD)) || is(code, CommandCode.responseTo(CommandCode.CHECK_CARD_OPTIONS))) {
            CardCheckResult result = byOrdinal(CardCheckResult.values(), tlv.get("DF51"));
            Hashtable<String, String> card = parseTlv(ByteUtil.hexToBytes(data));
            c.mainHandler.post(() -> c.listener.onReturnCheckCardResult(result, card));
        } else if (is(code, CommandCode.responseTo(CommandCode.CANCEL_COMMAND))) {
            // the answer's DF59 names the job it cancelled
            String cancelled = value(tlv, "DF59");
            if (cancelled.equals(ByteUtil.bytesToHex(CommandCode.PIN_CANCEL_PARAM))) {
                c.mainHandler.post(() -> c.listener.onReturnPinEntryResult(PinEntryResult.CANCEL, tlv));
            } else if (cancelled.equals(ByteUtil.bytesToHex(CommandCode.CANCEL_CHECK_CARD_VALUE))) {
                c.mainHandler.post(() -> c.listener.onReturnCancelCheckCardResult(true));
            } else {
                c.mainHandler.post(() -> c.listener.onCommandCompleted(false));
            }
        } else if (is(code, CommandCode.REQUEST_SET_AMOUNT)) {
            c.mainHandler.post(() -> c.listener.onRequestSetAmount());
        } else if (is(code, CommandCode.REQUEST_SELECT_APPLICATION)) {
            List<String> apps = new ArrayList<String>();
            for (String name : ascii(value(tlv, "DF55")).split("\u0000")) {
                if (name.length() > 0) {
                    apps.add(name);
                }
            }
            c.mainHandler.post(() -> c.listener.onRequestSelectApplication(apps));
        } else if (is(code, CommandCode.REQUEST_FINAL_CONFIRM)) {
            c.mainHandler.post(() -> c.listener.onRequestFinalConfirm());
        } else if (is(code, CommandCode.REQUEST_ONLINE_PROCESS)) {
            c.mainHandler.post(() -> c.listener.onRequestOnlineProcess(data));
        } else if (is(code, CommandCode.REQUEST_TERMINAL_TIME)) {
            c.mainHandler.post(() -> c.listener.onRequestTerminalTime());
        } else if (is(code, CommandCode.REQUEST_DISPLAY_TEXT)) {
            DisplayMessage message1 = byOrdinal(DisplayMessage.values(), tlv.get("DF53"));
            c.mainHandler.post(() -> c.listener.onRequestDisplayText(message1));
        } else if (is(code, CommandCode.REQUEST_PIN_ENTRY)) {
            c.mainHandler.post(() -> c.listener.onRequestPinEntry(InputSource.KEYPAD));
        } else if (is(code, CommandCode.TRANSACTION_RESULT)) {
            emvMode = false;
            TransactionResult result = byOrdinal(TransactionResult.values(), tlv.get("DF52"));
            c.mainHandler.post(() -> c.listener.onReturnTransactionResult(result));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_EMV_CARD_DATA))) {
            if (readCardNumberOnly) {
                c.mainHandler.post(() -> c.listener.onReturnEmvCardNumber(value(tlv, "5A").replaceAll("[Ff]", "X").replaceAll("X+$", "")));
            } else {
                c.mainHandler.post(() -> c.listener.onReturnEmvCardData(true, data));
            }
        } else if (is(code, CommandCode.responseTo(CommandCode.INJECT_KEY))) {
            c.mainHandler.post(() -> c.listener.onReturnInjectMasterKeyResult(true, tlv));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_EMV_CARD_BALANCE))) {
            c.mainHandler.post(() -> c.listener.onReturnEmvCardBalance(true, data));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_EMV_LOAD_LOG))) {
            String[] log = fieldValues(ByteUtil.hexToBytes(data));
            c.mainHandler.post(() -> c.listener.onReturnEmvLoadLog(log));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_EMV_TRANSACTION_LOG))) {
            String[] log = fieldValues(ByteUtil.hexToBytes(data));
            c.mainHandler.post(() -> c.listener.onReturnEmvTransactionLog(log));
        } else if (is(code, CommandCode.responseTo(CommandCode.POWER_ON_ICC))) {
            c.mainHandler.post(() -> c.listener.onReturnPowerOnIccResult(true, tlv));
        } else if (is(code, CommandCode.responseTo(CommandCode.EXCHANGE_APDU)) && batchReady) {
            pendingTable.put(Integer.valueOf(keyOrder[batchIndex++]), data);
            refreshState();
        } else if (is(code, CommandCode.responseTo(CommandCode.EXCHANGE_APDU))) {
            pendingResponse = data;
            c.mainHandler.post(() -> c.listener.onReturnViposApduResult(data));
        } else if (is(code, CommandCode.responseTo(CommandCode.SEND_APDU))) {
            c.mainHandler.post(() -> c.listener.onReturnApduResult(true, tlv));
        } else if (is(code, CommandCode.responseTo(CommandCode.ENCRYPT_PIN))) {
            c.mainHandler.post(() -> c.listener.onReturnEncryptPinResult(tlv));
        } else if (is(code, CommandCode.responseTo(CommandCode.ENCRYPT_DATA))) {
            c.mainHandler.post(() -> c.listener.onReturnEncryptDataResult(true, tlv));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_CAPK_LIST))) {
            List<CapkRecord> capks = new ArrayList<CapkRecord>();
            for (String entry : value(tlv, "DF54").split("(?=DF824A)")) {
                Hashtable<String, String> fields = parseTlv(ByteUtil.hexToBytes(entry));
                if (fields.containsKey("DF824A")) {
                    CapkRecord capk = new CapkRecord();
                    capk.location = fields.get("DF824A");
                    capk.rid = fields.get("DF824B");
                    capk.index = fields.get("DF824C");
                    capks.add(capk);
                }
            }
            c.mainHandler.post(() -> c.listener.onReturnCapkList(capks));
        } else if (is(code, CommandCode.responseTo(CommandCode.FIND_CAPK_LOCATION))) {
            c.mainHandler.post(() -> c.listener.onReturnCapkLocation(value(tlv, "DF824A")));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_CAPK_DETAIL))) {
            CapkRecord capk = new CapkRecord();
            capk.location = value(tlv, "DF824A");
            capk.rid = value(tlv, "DF824B");
            capk.index = value(tlv, "DF824C");
            capk.exponent = value(tlv, "DF824D");
            capk.modulus = value(tlv, "DF824E");
            capk.checksum = value(tlv, "DF824F");
            c.mainHandler.post(() -> c.listener.onReturnCapkDetail(capk));
        } else if (is(code, CommandCode.responseTo(CommandCode.UPDATE_CAPK))) {
            c.mainHandler.post(() -> c.listener.onReturnUpdateCapkResult(true));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_EMV_REPORT_LIST))) {
            c.mainHandler.post(() -> c.listener.onReturnEmvReportList(tlv));
        } else if (is(code, CommandCode.responseTo(CommandCode.GET_EMV_REPORT))) {
            c.mainHandler.post(() -> c.listener.onReturnEmvReport(data));
        } else if (is(code, CommandCode.responseTo(CommandCode.READ_TAG))) {
            c.mainHandler.post(() -> c.listener.onReturnReadTerminalSettingResult(TerminalSettingResult.SUCCESS, data));
        } else if (is(code, CommandCode.responseTo(CommandCode.TLV_COMMAND))) {
            c.mainHandler.post(() -> c.listener.onReturnUpdateTerminalSettingResult(TerminalSettingResult.SUCCESS));
        } else if (is(code, CommandCode.responseTo(CommandCode.RAW_DATA))) {
            c.mainHandler.post(() -> c.listener.onReturnTlvData(tlv)); // the reader's answer in DF54
        } else {
            // the other requests (power off, PIN, confirm, time, online result ...) end with a plain acknowledgement
            c.mainHandler.post(() -> c.listener.onCommandCompleted(false));
        }
    }

    private static boolean is(byte[] code, byte[] expected) {
        return Arrays.equals(code, expected);
    }

    private static String value(Hashtable<String, String> tlv, String tag) {
        String v = tlv.get(tag);
        return v == null ? "" : v;
    }

    private static String ascii(String hex) {
        return new String(ByteUtil.hexToBytes(hex));
    }

    private static <T> T byOrdinal(T[] values, String hex) {
        int ordinal = hex == null || hex.length() == 0 ? 0 : Integer.parseInt(hex, 16);
        return ordinal < values.length ? values[ordinal] : values[0];
    }
}
