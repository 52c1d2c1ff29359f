/*
 * Declares the callbacks a listener receives: card-read, EMV, PIN and amount entry, printing,
 * battery, connection, TLV and error events, mostly as an enum result with a Hashtable or String
 * payload. The methods before disposeConnection are abstract, so an implementer must supply each
 * one; those from disposeConnection on have empty default bodies and can be skipped. Every method
 * returns void, so a listener can only observe and cannot hand a value back through the call.
 */
package com.bbpos.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public interface ReaderListener {

	void onBluetoothDeviceFound(BluetoothDevice device);
	void onCandidatesReceived(ArrayList<String> aidList);
	/**
	 * Gives the failed read with a String-to-String table of extra fields; onCardReadErrorMessage
	 * carries the same enum with one message string instead.
	 */
	void onCardReadError(CardReadResult error, Hashtable<String, String> msg);
	/**
	 * Keys and values are both Strings, so any numeric or binary field reaches the listener as
	 * text.
	 */
	void onDataReceived(Hashtable<String, String> decodeData);
	void onEmvDataReceived(Hashtable<String, String> decodeData);
	/**
	 * Required counterpart of the optional onReturnPrintResult, which takes the same PrintResult;
	 * overriding one does not invoke the other.
	 */
	void onPrintResult(PrintResult printResult);
	void onReaderReset();
	void onSwipeStateChanged(boolean canSwipe);
	void onTransactionResult(TransactionResult transactionResult);

	void onBatteryLevelChanged(BatteryLevel batteryLevel);
	void onCancelled();
	void onDeviceInfoReceived(boolean leftBT, Hashtable<String, String> deviceInfoHashtable);
	/**
	 * Takes the same DisplayMessage type as the optional onRequestDisplayText; each is a separate
	 * entry point.
	 */
	void onDisplayPrompt(DisplayMessage displayMessage);
	void onDisconnected();
	void onFinished();
	void onStarted();
	void onStopped();

	/**
	 * One of three methods taking a CardEntryMode, with onWaitingForCard and
	 * onRequestCheckCardMode; only this one is abstract.
	 */
	void onSetCardEntryMode(CardEntryMode mode);
	void onReadyChanged(boolean canStart);
	void onPinEntryResult(PinEntryResult entryResult, Hashtable<String, String> resultHashtable);
	void onAmountEntryResult(AmountEntryResult amountEntryResult, String value);
	void onTimeout();
	void onVersionReceived(String ver);
	void onChargingChanged(boolean isCharging);
	void onReaderStatus(boolean successful);
	void onTlvResult(TlvResult tlvResult);
	/**
	 * Unlike onTlvResult, also passes a returnCode string alongside the TlvResult.
	 */
	void onTlvWriteResult(TlvResult result, String returnCode);
	void onProgressChanged(int percentage, boolean isWriteKey);
	void onSerialNumberReceived(String serialNumber);
    void onInputMethodChanged(InputMethod inputMethod);
	/**
	 * Same boolean-and-message shape as onStatusUpdated; implementers must supply both.
	 */
	void onStatusChanged(boolean successful, String message);
	void onStatusUpdated(boolean successful, String message);
	void onCardReadErrorMessage(CardReadResult error, String message);
	void onConnected();
	void onPrompt(String message);
	void onErrorMessage(String errorMessage);
	void onTextReceived(String message);
	/**
	 * Abstract twin of the optional onError, with identical parameter types.
	 */
	void onErrorOccurred(ErrorCode errorCode, String errorMessage);

	// The events below are raised by WisePadController under their own names; a listener
	// overrides the ones it handles.
	default void disposeConnection() {
	}

	default void onBtV2Connected(BluetoothDevice bluetoothDevice) {
	}

	default void onBtV2Disconnected() {
	}

	default void onSerialConnected() {
	}

	default void onSerialDisconnected() {
	}

	default void onUsbConnected() {
	}

	default void onUsbDisconnected() {
	}

	/**
	 * Raw Hashtable: keys and values are Object-typed, so code reading decodeData must cast each
	 * entry.
	 */
	default void onReturnCheckCardResultData(CardReadResult cardStatus, Hashtable decodeData) {
	}

	default void onReturnEmvCardDataResult(boolean isSuccess, String cardData) {
	}

	default void onReturnEmvCardNumber(String cardData) {
	}

	/**
	 * Raw List, so the element type of capkList is not fixed by this signature.
	 */
	default void onReturnCapkList(List capkList) {
	}

	default void onReturnCapkDetail(TransactionParams transParams) {
	}

	default void onReturnCapkLocation(String capk) {
	}

	default void onReturnUpdateCapkResult(boolean isSuccess) {
	}

	default void onReturnEmvReportList(Hashtable reportListDataTable) {
	}

	default void onReturnEmvReport(String emvReport) {
	}

	default void onReturnMagStripeCardNumber(CardReadResult checkCardResult, String cardnumber) {
	}

	default void onReturnEncryptPinResult(Hashtable pinEntryResultDataTable) {
	}

	default void onReturnEncryptDataResult(boolean isSuccess, Hashtable encryptDataResultDataTable) {
	}

	default void onReturnInjectSessionKeyResult(boolean isSuccess, Hashtable result) {
	}

	default void onReturnViposBatchApduResult(Hashtable exchangeViposBatchDataTable) {
	}

	default void onReturnViposExchangeApduResult(String apdu) {
	}

	default void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String ATR, int ATRlength) {
	}

	default void onReturnPowerOffIccResult(boolean isSuccess) {
	}

	default void onReturnApduResult(boolean isSuccess, String ksn, int ATRlength) {
	}

	default void onReturnPrintResult(PrintResult printResult) {
	}

	default void onReturnAmount(Hashtable amountResultDataTable) {
	}

	default void onReturnUpdateGprsSettingsResult(boolean isSuccess, Hashtable data) {
	}

	/**
	 * Reuses TlvResult; the read variant onReturnReadTerminalSettingResult adds the settings data
	 * as a String.
	 */
	default void onReturnUpdateTerminalSettingResult(TlvResult terminalSettingStatus) {
	}

	default void onReturnUpdateWiFiSettingsResult(boolean isSuccess, Hashtable wifiSettingResultDataTable) {
	}

	default void onReturnReadGprsSettingsResult(boolean isSuccess, Hashtable data) {
	}

	default void onReturnReadTerminalSettingResult(TlvResult terminalSettingStatus, String terminalSettingData) {
	}

	default void onReturnReadWiFiSettingsResult(boolean isSuccess, Hashtable data) {
	}

	default void onReturnEnableInputAmountResult(boolean isSuccess) {
	}

	default void onReturnDisableInputAmountResult(boolean isSuccess) {
	}

	default void onPrintDataCancelled() {
	}

	default void onPrintDataEnd() {
	}

	default void onReturnKeyExchangeResult(boolean isSuccess, Hashtable data) {
	}

	default void onRequestPanConfirm() {
	}

	default void onReturnPanConfirmResult(boolean isSuccess) {
	}

	default void onReturnInjectMasterKeyResult(boolean isSuccess, Hashtable data) {
	}

	default void onReturnDisableInjectMasterKey(boolean isSuccess) {
	}

	default void onRequestSetAmount() {
	}

	/**
	 * Raw ArrayList, unlike the typed ArrayList<String> given to onCandidatesReceived.
	 */
	default void onRequestSelectApplication(ArrayList appList) {
	}

	default void onRequestPinEntry(InputMethod pinEntrySource) {
	}

	default void onRequestCheckServerConnectivity() {
	}

	default void onRequestOnlineProcess(String tlv) {
	}

	default void onRequestTerminalTime() {
	}

	default void onRequestDisplayText(DisplayMessage displayMessage) {
	}

	default void onRequestDisplayAsterisk(int asteriskNum) {
	}

	default void onRequestClearDisplay() {
	}

	default void onRequestReferProcess(String pan) {
	}

	default void onRequestAdviceProcess(String tlv) {
	}

	default void onRequestFinalConfirm() {
	}

	default void onRequestVerifyId(String verifyIdData) {
	}

	default void onWaitingForCard(CardEntryMode cardEntryMode) {
	}

	default void onWaitingReprintOrPrintNext() {
	}

	default void onDevicePlugged() {
	}

	default void onDeviceUnplugged() {
	}

	default void onSessionInitialized() {
	}

	/**
	 * Shares onErrorOccurred's parameters, but its default body is empty, so a listener
	 * implementing only onErrorOccurred ignores this event.
	 */
	default void onError(ErrorCode errorState, String errorMessage) {
	}

	default void onReturnCheckPinResult(boolean isCorrect) {
	}

	default void onRequestCheckCardMode(CardEntryMode cardEntryMode) {
	}

	default void onReceiveDataFromAudio(String data) {
	}
}
