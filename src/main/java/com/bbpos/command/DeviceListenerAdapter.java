/*
 * Adapts the legacy WisePad reader's callbacks to the facade, forwarding each one to the listener
 * held by the owning BBDeviceController. Enum arguments are converted by constant name through
 * to(), and card and TLV results through EnumMappings. Several generic WisePad events are routed
 * through another method of this class, such as onDisplayPrompt through onRequestDisplayText, so
 * that each conversion is written once. Bluetooth connect and disconnect go to the owner itself
 * rather than to its listener, and callbacks with empty bodies drop their event.
 */
package com.bbpos.command;

import android.bluetooth.BluetoothDevice;

import com.bbpos.bluetooth.AmountEntryResult;
import com.bbpos.bluetooth.BatteryLevel;
import com.bbpos.bluetooth.CardEntryMode;
import com.bbpos.bluetooth.CardReadResult;
import com.bbpos.bluetooth.DisplayMessage;
import com.bbpos.bluetooth.ErrorCode;
import com.bbpos.bluetooth.InputMethod;
import com.bbpos.bluetooth.PinEntryResult;
import com.bbpos.bluetooth.PrintResult;
import com.bbpos.bluetooth.ReaderListener;
import com.bbpos.bluetooth.TlvResult;
import com.bbpos.bluetooth.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Forwards the events of a legacy WisePad reader (Bluetooth) to the facade's listener, with the
 * WisePad enums turned into the facade's constants of the same name. Events the facade's listener
 * has no callback for are dropped.
 */
final class DeviceListenerAdapter implements ReaderListener {
    /**
     * Its listener field is read again on every event, so a listener replaced on the owner
     * receives the very next event.
     */
    private final BBDeviceController owner;

    DeviceListenerAdapter(BBDeviceController owner) {
        this.owner = owner;
    }

    /** The facade constant with the same name, or null. */
    static <T extends Enum<T>> T to(Class<T> type, Enum<?> value) {
        // A null WisePad value gives null without looking anything up.
        if (value == null) {
            return null;
        }
        // Matches by name alone. A WisePad constant named X becomes the facade constant named X,
        // and a name the facade type lacks makes valueOf throw IllegalArgumentException, so the
        // result is null. Most callers pass that null straight on; only onError substitutes a
        // default.
        try {
            return Enum.valueOf(type, value.name());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The result is called without a null check, so the owner's listener must be set before the
     * reader raises any event.
     */
    private BBDeviceController.ReaderHandler listener() {
        return owner.listener;
    }

    /**
     * Card results go through EnumMappings instead of the name-based to().
     */
    private static BBDeviceController.CardCheckResult card(CardReadResult result) {
        return EnumMappings.convertCardDetectResult(result);
    }

    // WisePad events under their generic names (see WisePadController for what raises each)
    @Override public void onBluetoothDeviceFound(BluetoothDevice device) { listener().onBtv4Connected(); }
    @Override public void onCandidatesReceived(ArrayList<String> aidList) { listener().onRequestSelectApplication(aidList); }
    /**
     * The error's conversion and its message table reach the same facade callback as
     * onReturnCheckCardResultData.
     */
    @Override public void onCardReadError(CardReadResult error, Hashtable<String, String> msg) { listener().onReturnCheckCardResult(card(error), msg); }
    @Override public void onDataReceived(Hashtable<String, String> decodeData) { listener().onReturnDeviceInfo(decodeData); }
    @Override public void onEmvDataReceived(Hashtable<String, String> decodeData) { listener().onReturnTlvData(decodeData); }
    @Override public void onPrintResult(PrintResult printResult) { }
    @Override public void onReaderReset() { listener().onDeviceReset(); }
    @Override public void onSwipeStateChanged(boolean canSwipe) { }
    /**
     * A result name the facade lacks reaches the listener as null.
     */
    @Override public void onTransactionResult(TransactionResult result) {
        listener().onReturnTransactionResult(to(BBDeviceController.TransactionResult.class, result));
    }
    /**
     * Every battery level change is reported through onBatteryLow, carrying the level mapped by
     * name.
     */
    @Override public void onBatteryLevelChanged(BatteryLevel batteryLevel) { listener().onBatteryLow(to(BBDeviceController.BatteryLevel.class, batteryLevel)); }
    @Override public void onCancelled() { }
    /**
     * The leftBT flag is discarded; only the info table is passed on.
     */
    @Override public void onDeviceInfoReceived(boolean leftBT, Hashtable<String, String> info) { listener().onReturnDeviceInfo(info); }
    /**
     * Goes through onRequestDisplayText so the DisplayMessage conversion lives in one place.
     */
    @Override public void onDisplayPrompt(DisplayMessage displayMessage) { onRequestDisplayText(displayMessage); }
    /**
     * Handled by the owner, as onBtV2Disconnected is, rather than by the listener.
     */
    @Override public void onDisconnected() { owner.onBluetoothDisconnected(); }
    @Override public void onFinished() { listener().onNoDeviceDetected(); }
    @Override public void onStarted() { }
    @Override public void onStopped() { }
    /**
     * Shares the CardEntryMode conversion with onWaitingForCard.
     */
    @Override public void onSetCardEntryMode(CardEntryMode mode) { onRequestCheckCardMode(mode); }
    @Override public void onReadyChanged(boolean canStart) { }
    @Override public void onPinEntryResult(PinEntryResult entryResult, Hashtable<String, String> result) {
        listener().onReturnPinEntryResult(to(BBDeviceController.PinEntryResult.class, entryResult), result);
    }
    /**
     * The amount entry result maps by name onto ParamKind, and the entered value is passed
     * unchanged.
     */
    @Override public void onAmountEntryResult(AmountEntryResult result, String value) {
        listener().onReturnParamValue(to(BBDeviceController.ParamKind.class, result), value);
    }
    @Override public void onTimeout() { }
    @Override public void onVersionReceived(String ver) { }
    @Override public void onChargingChanged(boolean isCharging) { }
    /**
     * The reader status flag is reported as the result of cancelling a card check.
     */
    @Override public void onReaderStatus(boolean successful) { listener().onReturnCancelCheckCardResult(successful); }
    /**
     * onTlvResult is reported as an update-terminal-setting result, and onTlvWriteResult, with its
     * return code, as a read-terminal-setting result.
     */
    @Override public void onTlvResult(TlvResult tlvResult) { onReturnUpdateTerminalSettingResult(tlvResult); }
    @Override public void onTlvWriteResult(TlvResult result, String returnCode) { onReturnReadTerminalSettingResult(result, returnCode); }
    /**
     * The index and reprint flag are discarded; each progress change asks the listener for print
     * data.
     */
    @Override public void onProgressChanged(int index, boolean isReprint) { listener().onRequestPrintData(); }
    @Override public void onSerialNumberReceived(String serialNumber) { }
    /**
     * Shares the keypad/phone mapping in onRequestPinEntry.
     */
    @Override public void onInputMethodChanged(InputMethod inputMethod) { onRequestPinEntry(inputMethod); }
    @Override public void onStatusChanged(boolean successful, String message) { listener().onReturnEmvCardBalance(successful, message); }
    @Override public void onStatusUpdated(boolean successful, String message) { listener().onReturnEmvCardData(successful, message); }
    @Override public void onCardReadErrorMessage(CardReadResult error, String message) { listener().onReturnCheckCardEmvResult(card(error), message); }
    @Override public void onConnected() { listener().onReaderConnected(); }
    @Override public void onPrompt(String message) { listener().onReturnReversalData(message); }
    @Override public void onErrorMessage(String errorMessage) { }
    @Override public void onTextReceived(String message) { listener().onReturnBatchData(message); }
    /**
     * Goes through onError so that an unmatched code becomes UNKNOWN.
     */
    @Override public void onErrorOccurred(ErrorCode errorCode, String errorMessage) { onError(errorCode, errorMessage); }

    // WisePad events under their own names
    @Override public void onBtV2Connected(BluetoothDevice device) { owner.onBluetoothConnected(device); }
    @Override public void onBtV2Disconnected() { owner.onBluetoothDisconnected(); }
    @Override public void onSerialConnected() { listener().onSerialConnected(); }
    @Override public void onSerialDisconnected() { listener().onSerialDisconnected(); }
    @Override public void onUsbConnected() { listener().onUsbConnected(); }
    @Override public void onUsbDisconnected() { listener().onUsbDisconnected(); }
    @Override public void onReturnCheckCardResultData(CardReadResult status, Hashtable data) { listener().onReturnCheckCardResult(card(status), data); }
    @Override public void onReturnEmvCardDataResult(boolean isSuccess, String data) { listener().onReturnEmvCardData(isSuccess, data); }
    @Override public void onReturnEmvCardNumber(String number) { listener().onReturnEmvCardNumber(number); }
    @Override public void onReturnCapkList(List capkList) { listener().onReturnCapkList(capkList); }
    @Override public void onReturnCapkLocation(String location) { listener().onReturnCapkLocation(location); }
    @Override public void onReturnUpdateCapkResult(boolean isSuccess) { listener().onReturnUpdateCapkResult(isSuccess); }
    @Override public void onReturnEmvReportList(Hashtable list) { listener().onReturnEmvReportList(list); }
    @Override public void onReturnEmvReport(String report) { listener().onReturnEmvReport(report); }
    @Override public void onReturnEncryptPinResult(Hashtable result) { listener().onReturnEncryptPinResult(result); }
    @Override public void onReturnEncryptDataResult(boolean isSuccess, Hashtable result) { listener().onReturnEncryptDataResult(isSuccess, result); }
    @Override public void onReturnViposBatchApduResult(Hashtable result) { listener().onReturnViposBatchApduResult(result); }
    /**
     * The single exchanged APDU is reported under the facade's onReturnViposApduResult.
     */
    @Override public void onReturnViposExchangeApduResult(String apdu) { listener().onReturnViposApduResult(apdu); }
    /**
     * Flattens the separate values into one string table. Null strings become "" because Hashtable
     * rejects null values. For example, atr null with atrLength 0 gives atr "" and atrLength "0".
     */
    @Override public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("ksn", ksn == null ? "" : ksn);
        table.put("atr", atr == null ? "" : atr);
        table.put("atrLength", String.valueOf(atrLength));
        listener().onReturnPowerOnIccResult(isSuccess, table);
    }
    /**
     * Flattens the values the same way: a null apdu becomes "", and the length is written as a
     * decimal string.
     */
    @Override public void onReturnApduResult(boolean isSuccess, String apdu, int apduLength) {
        Hashtable<String, String> table = new Hashtable<String, String>();
        table.put("apdu", apdu == null ? "" : apdu);
        table.put("apduLength", String.valueOf(apduLength));
        listener().onReturnApduResult(isSuccess, table);
    }
    @Override public void onReturnUpdateTerminalSettingResult(TlvResult status) {
        listener().onReturnUpdateTerminalSettingResult(EnumMappings.convertTlvResult(status));
    }
    @Override public void onReturnReadTerminalSettingResult(TlvResult status, String data) {
        listener().onReturnReadTerminalSettingResult(EnumMappings.convertTlvResult(status), data);
    }
    @Override public void onPrintDataCancelled() { listener().onPrintDataCancelled(); }
    @Override public void onPrintDataEnd() { listener().onPrintDataEnd(); }
    @Override public void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data) { listener().onReturnKeyExchangeResult(isSuccess, data); }
    @Override public void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable data) { listener().onReturnInjectMasterKeyResult(isSuccess, data); }
    @Override public void onRequestSetAmount() { listener().onRequestSetAmount(); }
    @Override public void onRequestSelectApplication(ArrayList appList) { listener().onRequestSelectApplication(appList); }
    @Override public void onRequestPinEntry(InputMethod source) {
        // Only KEYPAD maps to KEYPAD; every other value, null included, is reported as PHONE.
        listener().onRequestPinEntry(source == InputMethod.KEYPAD ? BBDeviceController.InputSource.KEYPAD : BBDeviceController.InputSource.PHONE);
    }
    @Override public void onRequestOnlineProcess(String tlv) { listener().onRequestOnlineProcess(tlv); }
    @Override public void onRequestTerminalTime() { listener().onRequestTerminalTime(); }
    /**
     * A message name the facade lacks reaches the listener as null.
     */
    @Override public void onRequestDisplayText(DisplayMessage message) { listener().onRequestDisplayText(to(BBDeviceController.DisplayMessage.class, message)); }
    @Override public void onRequestClearDisplay() { listener().onRequestClearDisplay(); }
    @Override public void onRequestFinalConfirm() { listener().onRequestFinalConfirm(); }
    @Override public void onRequestVerifyId(String data) { listener().onRequestVerifyId(data); }
    @Override public void onRequestCheckCardMode(CardEntryMode mode) { listener().onRequestCheckCardMode(to(BBDeviceController.CardInputMode.class, mode)); }
    /**
     * Waiting for a card is reported as a request for a card input mode, converted by name to
     * CardInputMode.
     */
    @Override public void onWaitingForCard(CardEntryMode mode) { onRequestCheckCardMode(mode); }
    /**
     * Plug and unplug events are reported as audio-jack events.
     */
    @Override public void onDevicePlugged() { listener().onAudioDevicePlugged(); }
    @Override public void onDeviceUnplugged() { listener().onAudioDeviceUnplugged(); }
    @Override public void onSessionInitialized() { listener().onSessionInitialized(); }
    /**
     * Null, or a code whose name the facade lacks, is reported as UNKNOWN; the message passes
     * unchanged.
     */
    @Override public void onError(ErrorCode errorState, String errorMessage) {
        BBDeviceController.ErrorCode code = to(BBDeviceController.ErrorCode.class, errorState);
        listener().onError(code == null ? BBDeviceController.ErrorCode.UNKNOWN : code, errorMessage);
    }
}
