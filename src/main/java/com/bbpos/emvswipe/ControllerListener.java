/*
 * Turns card reader callbacks into calls on an EmvSwipeDriver. Each callback either forwards its
 * arguments to a matching notify method, first translates the reader's enum into the application's
 * enum (by an inline switch or an EmvSwipeConverter helper), or does nothing. In the switches, any
 * reader value without a case produces no event. Besides the driver instance, the class writes the
 * static EmvSwipeDriver fields usbMode, firmwareVersion and autoConfigProgress, so those values
 * are shared beyond this listener. USB loss and USB errors run one teardown in a fixed order:
 * static state is reset, the connection mode is cleared, the connection is closed, and only then
 * is the application notified.
 */
package com.bbpos.emvswipe;

import com.bbpos.command.CapkRecord;
import com.bbpos.command.BBDeviceController.ActionKind;
import com.bbpos.command.BBDeviceController.BatteryLevel;
import com.bbpos.command.BBDeviceController.CardCheckResult;
import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.DisplayMessage;
import com.bbpos.command.BBDeviceController.ErrorCode;
import com.bbpos.command.BBDeviceController.ParamKind;
import com.bbpos.command.BBDeviceController.PinEntryResult;
import com.bbpos.command.BBDeviceController.InputSource;
import com.bbpos.command.BBDeviceController.PrinterStatus;
import com.bbpos.command.BBDeviceController.TerminalSettingResult;
import com.bbpos.command.BBDeviceController.TransactionResult;
import com.bbpos.command.BBDeviceController.ReaderHandler;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.Error;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapter that receives reader callbacks and re-issues them on the controller in the application's
 * own enum types. Callbacks with an empty body are deliberately ignored and produce no application
 * event.
 */
final class ControllerListener implements ReaderHandler {
	/**
	 * The driver that receives every translated event. It is set once in the constructor and used
	 * without a null check, so a null driver makes the first forwarding callback throw
	 * NullPointerException.
	 */
	private EmvSwipeDriver controller;
	/**
	 * Set true once a USB, reader-connected or reader-ready event arrives. This class never sets
	 * it back to false, not even on USB disconnect.
	 */
	protected boolean ready;

	/**
	 * Starts not ready. The flag becomes true only after a USB, reader-connected or reader-ready
	 * callback.
	 */
	protected ControllerListener(EmvSwipeDriver controller) {
		ready=false;
		this.controller=controller;
	}

	/**
	 * The audio, Bluetooth and serial link callbacks are accepted and discarded. Plug state
	 * reaches the driver through onDevicePlugStateChanged and onDeviceHere instead.
	 */
	@Override
	public void onAudioDevicePlugged() {
	}

	@Override
	public void onAudioDeviceUnplugged() {
	}

	@Override
	public void onBtv2Detected() {
	}

	@Override
	public void onBtv2Connected() {
	}

	@Override
	public void onBtv2Disconnected() {
	}

	@Override
	public void onBtv4Connected() {
	}

	@Override
	public void onBtv4Disconnected() {
	}

	/**
	 * The flag is set before the driver is notified, so code reacting to the USB event already
	 * sees ready as true.
	 */
	@Override
	public void onUsbConnected() {
		ready=true;
		controller.notifyUsbConnected();
	}

	/**
	 * usbMode and firmwareVersion are static, so clearing them here affects every user of
	 * EmvSwipeDriver. The application hears of the disconnect only after the device connection has
	 * been closed.
	 */
	@Override
	public void onUsbDisconnected() {
		EmvSwipeDriver.usbMode=false;
		EmvSwipeDriver.firmwareVersion=null;
		controller.clearConnectionMode();
		controller.closeDeviceConnection();
		controller.notifyUsbDisconnected();
	}

	/**
	 * The card input mode passes through EmvSwipeConverter before it reaches the driver. How
	 * unknown modes are handled is decided by that converter, not here.
	 */
	@Override
	public void onRequestCheckCardMode(CardInputMode mode) {
		controller.notifyCheckCardMode(EmvSwipeConverter.toAppCardMode(mode));
	}

	@Override
	public void onSerialConnected() {
	}

	/**
	 * Batch, online-process and reversal detection are bare signals with no payload, and each is
	 * forwarded as it arrives.
	 */
	@Override
	public void onBatchDataDetected() {
		controller.notifyBatchDataDetected();
	}

	@Override
	public void onOnlineProcessDataDetected() {
		controller.notifyOnlineProcessDetected();
	}

	@Override
	public void onReversalDataDetected() {
		controller.notifyReversalDataDetected();
	}

	@Override
	public void onRequestClearDisplay() {
		controller.notifyClearDisplay();
	}

	@Override
	public void onCursorPositionChanged(int cursorPosition) {
	}

	/**
	 * Each reader message maps to the DisplayText constant of the same name. A message with no
	 * case falls out of the switch silently. A null message throws NullPointerException, because
	 * switching on a null enum does.
	 */
	@Override
	public void onRequestDisplayText(DisplayMessage displayMessage) {
		switch (displayMessage) {
			case AMOUNT:
				controller.notifyDisplayText(DisplayText.AMOUNT);
				break;
			case AMOUNT_OK_OR_NOT:
				controller.notifyDisplayText(DisplayText.AMOUNT_OK_OR_NOT);
				break;
			case APPROVED:
				controller.notifyDisplayText(DisplayText.APPROVED);
				break;
			case CALL_YOUR_BANK:
				controller.notifyDisplayText(DisplayText.CALL_YOUR_BANK);
				break;
			case CANCEL_OR_ENTER:
				controller.notifyDisplayText(DisplayText.CANCEL_OR_ENTER);
				break;
			case CARD_ERROR:
				controller.notifyDisplayText(DisplayText.CARD_ERROR);
				break;
			case DECLINED:
				controller.notifyDisplayText(DisplayText.DECLINED);
				break;
			case ENTER_AMOUNT:
				controller.notifyDisplayText(DisplayText.ENTER_AMOUNT);
				break;
			case ENTER_PIN:
				controller.notifyDisplayText(DisplayText.ENTER_PIN);
				break;
			case INCORRECT_PIN:
				controller.notifyDisplayText(DisplayText.INCORRECT_PIN);
				break;
			case INSERT_CARD:
				controller.notifyDisplayText(DisplayText.INSERT_CARD);
				break;
			case NOT_ACCEPTED:
				controller.notifyDisplayText(DisplayText.NOT_ACCEPTED);
				break;
			case PIN_OK:
				controller.notifyDisplayText(DisplayText.PIN_OK);
				break;
			case PLEASE_WAIT:
				controller.notifyDisplayText(DisplayText.PLEASE_WAIT);
				break;
			case PROCESSING_ERROR:
				controller.notifyDisplayText(DisplayText.PROCESSING_ERROR);
				break;
			case REMOVE_CARD:
				controller.notifyDisplayText(DisplayText.REMOVE_CARD);
				break;
			case USE_CHIP_READER:
				controller.notifyDisplayText(DisplayText.USE_CHIP_READER);
				break;
			case USE_MAG_STRIPE:
				controller.notifyDisplayText(DisplayText.USE_MAG_STRIPE);
				break;
			case TRY_AGAIN:
				controller.notifyDisplayText(DisplayText.TRY_AGAIN);
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				controller.notifyDisplayText(DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE);
				break;
			case TRANSACTION_TERMINATED:
				controller.notifyDisplayText(DisplayText.TRANSACTION_TERMINATED);
				break;
			case TRY_ANOTHER_INTERFACE:
				controller.notifyDisplayText(DisplayText.TRY_ANOTHER_INTERFACE);
				break;
			case ONLINE_REQUIRED:
				controller.notifyDisplayText(DisplayText.ONLINE_REQUIRED);
				break;
			case PROCESSING:
				controller.notifyDisplayText(DisplayText.PROCESSING);
				break;
			case WELCOME:
				controller.notifyDisplayText(DisplayText.WELCOME);
				break;
			case PRESENT_ONLY_ONE_CARD:
				controller.notifyDisplayText(DisplayText.PRESENT_ONLY_ONE_CARD);
				break;
			case CAPK_LOADING_FAILED:
				controller.notifyDisplayText(DisplayText.CAPK_LOADING_FAILED);
				break;
			case LAST_PIN_TRY:
				controller.notifyDisplayText(DisplayText.LAST_PIN_TRY);
				break;
			case INSERT_OR_TAP_CARD:
				controller.notifyDisplayText(DisplayText.INSERT_OR_TAP_CARD);
				break;
			case SELECT_ACCOUNT:
				controller.notifyDisplayText(DisplayText.SELECT_ACCOUNT);
				break;
			case APPROVED_PLEASE_SIGN:
				controller.notifyDisplayText(DisplayText.APPROVED_PLEASE_SIGN);
				break;
			case TAP_CARD_AGAIN:
				controller.notifyDisplayText(DisplayText.TAP_CARD_AGAIN);
				break;
			case AUTHORISING:
				controller.notifyDisplayText(DisplayText.AUTHORISING);
				break;
			case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
				controller.notifyDisplayText(DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
				break;
			case INSERT_OR_SWIPE_CARD:
				controller.notifyDisplayText(DisplayText.INSERT_OR_SWIPE_CARD);
				break;
			case MULTIPLE_CARDS_DETECTED:
				controller.notifyDisplayText(DisplayText.MULTIPLE_CARDS_DETECTED);
				break;
		}
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.notifyFinalConfirm();
	}

	/**
	 * The reader's info string reaches the driver unchanged.
	 */
	@Override
	public void onRequestOnlineProcess(String info) {
		controller.notifyOnlineProcessRequest(info);
	}

	/**
	 * The input source argument is not passed on, so every PIN entry request looks the same to the
	 * driver.
	 */
	@Override
	public void onRequestPinEntry(InputSource inputSource) {
		controller.notifyPinEntryRequest();
	}

	/**
	 * Per-digit progress during PIN entry is not forwarded.
	 */
	@Override
	public void onPinDigitEntered(int submittedPinLength, boolean lastPinTry) {
	}

	/**
	 * The cast assumes the reader passes an ArrayList. Any other List implementation throws
	 * ClassCastException here.
	 */
	@Override
	public void onRequestSelectApplication(List appList) {
		controller.notifySelectApplication((ArrayList) appList);
	}

	@Override
	public void onRequestSetAmount() {
		controller.notifySetAmountRequest();
	}

	@Override
	public void onRequestTerminalTime() {
		controller.notifyTerminalTimeRequest();
	}

	@Override
	public void onRequestVerifyId(String string) {
		controller.notifyVerifyIdRequest(string);
	}

	/**
	 * Raw TLV tables reported through this callback are discarded.
	 */
	@Override
	public void onReturnTlvData(Hashtable data) {
	}

	@Override
	public void onQpbocDetected(boolean isQPboc) {
	}

	/**
	 * Example: apdu "9000" with apduLength "2" reports length 2, not the string length 4, because
	 * the reported length takes precedence.
	 */
	@Override
	public void onReturnApduResult(boolean isOnlineTrxApproved, Hashtable tlv) {
		if(tlv==null) {
			// With no TLV table the result is still delivered, as an empty response of length 0,
			// so the caller always gets exactly one callback.
			controller.notifyApduResult(isOnlineTrxApproved, "", 0);
		} else {
			// The cast assumes the value under "apdu" is a String. Any other type throws
			// ClassCastException here, before the try block below.
			String apduResponse=(String) tlv.get("apdu");
			// A missing "apdu" entry becomes an empty string so the length fallback below cannot
			// throw.
			if(apduResponse==null){apduResponse="";}
			int apduResponseLength=apduResponse.length();
			// The reported "apduLength" wins over the string length. If it is absent or not a
			// number, parseInt throws and the string length is used. Example: apdu "9000" with no
			// apduLength gives 4.
			try{
				// tlv.get returns Object. A non-String apduLength throws ClassCastException, which
				// the catch also absorbs, so the string length is used.
				apduResponseLength=Integer.parseInt((String) tlv.get("apduLength"));
			}catch(Exception e){apduResponseLength=apduResponse.length();}
			controller.notifyApduResult(isOnlineTrxApproved, apduResponse, apduResponseLength);
		}
	}

	@Override
	public void onReturnBatchData(String batchData) {
		controller.notifyBatchData(batchData);
	}

	@Override
	public void onReturnCancelCheckCardResult(boolean cancelled) {
		controller.notifyCancelCheckCardResult(cancelled);
	}

	/**
	 * A single CAPK record goes through the same converter that onReturnCapkList applies to each
	 * element.
	 */
	@Override
	public void onReturnCapkDetail(CapkRecord capkRecord) {
		controller.notifyCapkDetail(EmvSwipeConverter.toAppCapk(capkRecord));
	}

	/**
	 * Every record is converted in order into a new list. A null list throws, and an element that
	 * is not a CapkRecord fails the cast.
	 */
	@Override
	public void onReturnCapkList(List capkRecords) {
		List capkList=new ArrayList();
		for (int i=0; i<capkRecords.size(); i++) {
			capkList.add(EmvSwipeConverter.toAppCapk((CapkRecord)capkRecords.get(i)));
		}
		controller.notifyCapkList(capkList);
	}

	@Override
	public void onReturnCapkLocation(String locationString) {
		controller.notifyCapkLocation(locationString);
	}

	/**
	 * decodeData is handed over unchanged, even when null. Only the result code is translated.
	 */
	@Override
	public void onReturnCheckCardResult(CardCheckResult result, Hashtable decodeData) {
		// Kept null until matched so unmapped values can be recognised and skipped below.
		CheckCardResult checkCardResult = null;
		switch (result) {
			// The reader's NO_CARD becomes the application's NONE. Every other mapped case keeps
			// its name.
			case NO_CARD:
				checkCardResult = CheckCardResult.NONE;
				break;
			case ICC:
				checkCardResult = CheckCardResult.ICC;
				break;
			case NOT_ICC:
				checkCardResult = CheckCardResult.NOT_ICC;
				break;
			case BAD_SWIPE:
				checkCardResult = CheckCardResult.BAD_SWIPE;
				break;
			case MCR:
				checkCardResult = CheckCardResult.MCR;
				break;
			case MAG_HEAD_FAIL:
				checkCardResult = CheckCardResult.MAG_HEAD_FAIL;
				break;
			case TAP_CARD_DETECTED:
				checkCardResult = CheckCardResult.TAP_CARD_DETECTED;
				break;
		}
		if(checkCardResult!=null) {
			controller.notifyCheckCardResultWithData(checkCardResult, decodeData);
		}
	}

	@Override
	public void onReturnDeviceInfo(Hashtable info) {
		controller.notifyDeviceInfo(info);
	}

	@Override
	public void onDisplayCompleted(boolean hasError) {
	}

	@Override
	public void onReturnEmvCardBalance(boolean isPlainText, String encTlv) {
		controller.notifyEmvCardBalance(isPlainText, encTlv);
	}

	@Override
	public void onReturnEmvCardData(boolean isPlainText, String emvdata) {
		controller.notifyEmvCardData(isPlainText, emvdata);
	}

	@Override
	public void onReturnEmvCardNumber(String cardNo) {
		controller.notifyEmvCardNumber(cardNo);
	}

	@Override
	public void onReturnEmvLoadLog(String[] data) {
		controller.notifyEmvLoadLog(data);
	}

	@Override
	public void onReturnEmvReport(String emvReport) {
		controller.notifyEmvReport(emvReport);
	}

	@Override
	public void onReturnEmvReportList(Hashtable list) {
		controller.notifyEmvReportList(list);
	}

	@Override
	public void onReturnEmvTransactionLog(String[] data) {
		controller.notifyEmvTransactionLog(data);
	}

	/**
	 * Check-card results that come with an EMV result string are ignored. In this listener, only
	 * onReturnCheckCardResult produces a check-card event.
	 */
	@Override
	public void onReturnCheckCardEmvResult(CardCheckResult checkCardResult, String emvResult) {
	}

	@Override
	public void onRequestPrintData() {
	}

	/**
	 * Command completion and display completion are not forwarded, so the driver gets no generic
	 * completion signal from this listener.
	 */
	@Override
	public void onCommandCompleted(boolean hasError) {
	}

	@Override
	public void onReturnEncryptDataResult(boolean isPlainText, Hashtable data) {
		controller.notifyEncryptDataResult(isPlainText, data);
	}

	@Override
	public void onReturnEncryptPinResult(Hashtable pinResponseTlv) {
		controller.notifyEncryptPinResult(pinResponseTlv);
	}

	@Override
	public void onReturnInjectMasterKeyResult(boolean isCapkImported, Hashtable versions) {
		controller.notifyInjectMasterKeyResult(isCapkImported, versions);
	}


	@Override
	public void onReturnKeyExchangeResult(boolean isKeyExchangeSuccess, Hashtable resultTags) {
		controller.notifyKeyExchangeResult(isKeyExchangeSuccess, resultTags);
	}


	@Override
	public void onReturnKsn(Hashtable ksnTlv) {
		controller.notifyKsn(ksnTlv);
	}

	@Override
	public void onReturnParamValue(ParamKind paramIndex, String paramValue) {
	}

	/**
	 * PIN entry results and their result tags are dropped here and never reach the driver.
	 */
	@Override
	public void onReturnPinEntryResult(PinEntryResult pinResultCode, Hashtable resultTags) {
	}

	@Override
	public void onDeviceHere(boolean disconnected) {
		controller.notifyDeviceHere(disconnected);
	}

	@Override
	public void onReturnPowerOnIccResult(boolean isPowerOnSuccess, Hashtable resultTlvData) {
		// Unlike the APDU handler, nothing here is guarded: a null table, or a missing or
		// non-numeric "atrLength", throws out of the callback and the power-on result is never
		// delivered.
		String atrInHex=(String) resultTlvData.get("atr");
		int atrLength = Integer.parseInt((String) resultTlvData.get("atrLength"));
		// The value passed on as uid is read from the "ksn" key.
		String uid = (String) resultTlvData.get("ksn");
		controller.notifyPowerOnIccResult(isPowerOnSuccess, uid, atrInHex, atrLength);
	}

	@Override
	public void onReturnPrinterStatus(PrinterStatus status) {
	}

	/**
	 * The result code goes through EmvSwipeConverter. The key version message is passed along as
	 * the raw string.
	 */
	@Override
	public void onReturnReadTerminalSettingResult(TerminalSettingResult resultCode, String keysVersionReturnMsg) {
		controller.notifyReadTerminalSettingResult(EmvSwipeConverter.toAppTerminalStatus(resultCode), keysVersionReturnMsg);
	}

	@Override
	public void onReturnReversalData(String emvdata) {
		controller.notifyReversalData(emvdata);
	}

	/**
	 * Translates the reader's transaction outcome. Every mapped case except NOT_ACCEPTED keeps its
	 * name on the application side.
	 */
	@Override
	public void onReturnTransactionResult(TransactionResult resultCode) {
		EmvSwipeController.TransactionResult transResult = null;
		switch (resultCode) {
			case APPROVED:
				transResult = EmvSwipeController.TransactionResult.APPROVED;
				break;
			case TERMINATED:
				transResult = EmvSwipeController.TransactionResult.TERMINATED;
				break;
			case DECLINED:
				transResult = EmvSwipeController.TransactionResult.DECLINED;
				break;
			case CANCEL:
				transResult = EmvSwipeController.TransactionResult.CANCEL;
				break;
			case CAPK_FAIL:
				transResult = EmvSwipeController.TransactionResult.CAPK_FAIL;
				break;
			case NOT_ICC:
				transResult = EmvSwipeController.TransactionResult.NOT_ICC;
				break;
			case CARD_BLOCKED:
				transResult = EmvSwipeController.TransactionResult.CARD_BLOCKED;
				break;
			case DEVICE_ERROR:
				transResult = EmvSwipeController.TransactionResult.DEVICE_ERROR;
				break;
			case CARD_NOT_SUPPORTED:
				transResult = EmvSwipeController.TransactionResult.CARD_NOT_SUPPORTED;
				break;
			case MISSING_MANDATORY_DATA:
				transResult = EmvSwipeController.TransactionResult.MISSING_MANDATORY_DATA;
				break;
			case NO_EMV_APPS:
				transResult = EmvSwipeController.TransactionResult.NO_EMV_APPS;
				break;
			case INVALID_ICC_DATA:
				transResult = EmvSwipeController.TransactionResult.INVALID_ICC_DATA;
				break;
			case CONDITION_NOT_SATISFIED:
				transResult = EmvSwipeController.TransactionResult.CONDITION_NOT_SATISFIED;
				break;
			case APPLICATION_BLOCKED:
				transResult = EmvSwipeController.TransactionResult.APPLICATION_BLOCKED;
				break;
			case ICC_CARD_REMOVED:
				transResult = EmvSwipeController.TransactionResult.ICC_CARD_REMOVED;
				break;
			// NOT_ACCEPTED is mapped to DECLINED and reported as such. Any reader result without a
			// case leaves transResult null and is dropped.
			case NOT_ACCEPTED:
				transResult = EmvSwipeController.TransactionResult.DECLINED;
				break;
		}
		if (transResult != null) {
			// The transaction result always carries an empty table, never data from the reader.
			controller.notifyTransactionResult(transResult, new Hashtable<String, String>());
		}
	}

	@Override
	public void onReturnUpdateCapkResult(boolean updateSuccess) {
		controller.notifyUpdateCapkResult(updateSuccess);
	}

	@Override
	public void onReturnUpdateTerminalSettingResult(TerminalSettingResult resultCode) {
		// Uses the same converter as the read-setting result, so both callbacks report terminal
		// status in one application type.
		controller.notifyUpdateTerminalSettingResult(EmvSwipeConverter.toAppTerminalStatus(resultCode));
	}

	@Override
	public void onReturnViposBatchApduResult(Hashtable tlv) {
		controller.notifyViposBatchApduResult(tlv);
	}

	@Override
	public void onReturnViposApduResult(String tlvResult) {
		controller.notifyViposApduResult(tlvResult);
	}

	/**
	 * The save happens before the notification, so by the time the driver hears of an incomplete
	 * configuration, its JSON has already been handed to Constants.
	 */
	@Override
	public void onAutoConfigCompleted(boolean isAutoConfigComplete, String autoConfigJsonString) {
		if(isAutoConfigComplete==false) {
			// The JSON is saved only when isAutoConfigComplete is false. The controller is
			// notified in both cases.
			Constants.saveAutoConfigResult(autoConfigJsonString);
		}
		controller.notifyAutoConfigCompleted(isAutoConfigComplete, autoConfigJsonString);
	}

	@Override
	public void onAutoConfigError(ActionKind error) {
		// Only PHONE_NOT_SUPPORTED and INTERRUPTED reach the application. Other kinds are ignored.
		switch(error){
			case PHONE_NOT_SUPPORTED:
				controller.notifyAutoConfigError(AutoConfigError.PHONE_NOT_SUPPORTED);
				break;
			case INTERRUPTED:
				controller.notifyAutoConfigError(AutoConfigError.INTERRUPTED);
				break;
		}
	}

	/**
	 * autoConfigProgress is static, so the stored floor is shared by every listener instance. No
	 * call leaves it lower than it started, because the cap step only undoes that call's own
	 * increment.
	 */
	@Override
	public void onAutoConfigProgressUpdate(double percentage) {
		// never report a lower value than before; creep up by one step but stay below 100
		if (percentage < EmvSwipeDriver.autoConfigProgress) {
			EmvSwipeDriver.autoConfigProgress += 1.0;
			// The creep is capped below 100 so only a real reading can report completion. Example:
			// stored 99.5 becomes 100.5, is pulled back to 99.5 and reported again. A reading
			// equal to or above the stored value is passed through unchanged, and this method
			// never writes a passed-through reading back to the stored value.
			if (EmvSwipeDriver.autoConfigProgress >= 100.0) {
				EmvSwipeDriver.autoConfigProgress -= 1.0;
			}
			controller.notifyAutoConfigProgress(EmvSwipeDriver.autoConfigProgress);
			return;
		}
		// Example: with a stored 40, a reading of 30 raises the store to 41 and reports 41. A
		// following reading of 50 reports 50 while the store stays 41, so a later reading of 45 is
		// still reported as 45.
		controller.notifyAutoConfigProgress(percentage);
	}

	@Override
	public void onPrintDataEnd() {
	}

	@Override
	public void onPrintDataCancelled() {
	}

	@Override
	public void onBatteryLow(BatteryLevel powerWarning) {
		// Only LOW and CRITICALLY_LOW are reported. Other levels produce no event.
		switch(powerWarning){
			case LOW:
				controller.notifyBatteryLow(BatteryStatus.LOW);
				break;
			case CRITICALLY_LOW:
				controller.notifyBatteryLow(BatteryStatus.CRITICALLY_LOW);
				break;
		}
	}

	/**
	 * Forwarded without arguments. The ready flag and the static USB state are left as they are.
	 */
	@Override
	public void onNoDeviceDetected() {
		controller.notifyNoDeviceDetected();
	}

	/**
	 * The disconnected flag is passed straight through. This listener changes neither ready nor
	 * usbMode on plug changes.
	 */
	@Override
	public void onDevicePlugStateChanged(boolean disconnected) {
		controller.notifyDevicePlugState(disconnected);
	}

	/**
	 * Reader connection and readiness only set the flag. Neither produces an event for the
	 * application.
	 */
	@Override
	public void onReaderConnected() {
		ready=true;
	}

	@Override
	public void onReaderReady() {
		ready=true;
	}

	/**
	 * Most codes map to the application Error of the same name. Two reader codes are folded into
	 * other values and several produce no event at all. A null code throws NullPointerException
	 * from the switch.
	 */
	@Override
	public void onError(ErrorCode errorCode, String errorMessage) {
		switch(errorCode){
			case CMD_NOT_AVAILABLE:
				controller.notifyError(Error.CMD_NOT_AVAILABLE, errorMessage);
				break;
			// CMD_NOT_SUPPORT is reported as CMD_NOT_AVAILABLE, so the application receives the
			// same value for both reader codes.
			case CMD_NOT_SUPPORT:
				controller.notifyError(Error.CMD_NOT_AVAILABLE, errorMessage);
				break;
			case COMM_ERROR:
				controller.notifyError(Error.COMM_ERROR, errorMessage);
				break;
			case COMM_LINK_UNINITIALIZED:
				controller.notifyError(Error.COMM_LINK_UNINITIALIZED, errorMessage);
				break;
			case CRC_ERROR:
				controller.notifyError(Error.CRC_ERROR, errorMessage);
				break;
			case DEVICE_BUSY:
				controller.notifyError(Error.DEVICE_BUSY, errorMessage);
				break;
			case FAIL_TO_START_AUDIO:
				// An audio start failure drops USB mode and the connection mode but keeps the key
				// data and leaves the device connection open, unlike the USB failures below.
				EmvSwipeDriver.usbMode=false;
				controller.clearConnectionMode();
				controller.notifyError(Error.FAIL_TO_START_AUDIO, errorMessage);
				break;
			// FIRMWARE_NOT_SUPPORTED is swallowed without any notification.
			case FIRMWARE_NOT_SUPPORTED:
				break;
			case INPUT_INVALID:
				controller.notifyError(Error.INPUT_INVALID, errorMessage);
				break;
			case TIMEOUT:
				controller.notifyError(Error.TIMEOUT, errorMessage);
				break;
			case UNKNOWN:
				controller.notifyError(Error.UNKNOWN, errorMessage);
				break;
			case USB_DEVICE_NOT_FOUND:
				// The USB failures use the same teardown as onUsbDisconnected, so that state is
				// reset before the error is reported.
				EmvSwipeDriver.usbMode=false;
				EmvSwipeDriver.firmwareVersion=null;
				controller.clearConnectionMode();
				controller.closeDeviceConnection();
				controller.notifyError(Error.USB_DEVICE_NOT_FOUND, errorMessage);
				break;
			// Permission denial tears down exactly like USB_DEVICE_NOT_FOUND. Only the reported
			// Error value differs.
			case USB_DEVICE_PERMISSION_DENIED:
				EmvSwipeDriver.usbMode=false;
				EmvSwipeDriver.firmwareVersion=null;
				controller.clearConnectionMode();
				controller.closeDeviceConnection();
				controller.notifyError(Error.USB_DEVICE_PERMISSION_DENIED, errorMessage);
				break;
			// USB_NOT_SUPPORTED uses the same four teardown steps, in the same order, before
			// reporting.
			case USB_NOT_SUPPORTED:
				EmvSwipeDriver.usbMode=false;
				EmvSwipeDriver.firmwareVersion=null;
				controller.clearConnectionMode();
				controller.closeDeviceConnection();
				controller.notifyError(Error.USB_NOT_SUPPORTED, errorMessage);
				break;
			case VOLUME_WARNING_NOT_ACCEPTED:
				controller.notifyError(Error.VOLUME_WARNING_NOT_ACCEPTED, errorMessage);
				break;
			case INVALID_FUNCTION_IN_CURRENT_MODE:
				controller.notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE, errorMessage);
				break;
			// The Bluetooth permission, illegal state, Bluetooth and serial start failures, and
			// buffer-full codes below are dropped without notifying the application.
			case BLUETOOTH_PERMISSION_DENIED:
				break;
			case ILLEGAL_STATE:
				break;
			case BTV4_NOT_SUPPORTED:
				break;
			case FAIL_TO_START_BTV4:
				break;
			case FAIL_TO_START_BTV2:
				break;
			case FAIL_TO_START_SERIAL:
				break;
			case CHANNEL_BUFFER_FULL:
				break;
			// WAITING_FOR_DEVICE is folded into DEVICE_BUSY, the value the DEVICE_BUSY case also
			// reports.
			case WAITING_FOR_DEVICE:
				controller.notifyError(Error.DEVICE_BUSY, errorMessage);
				break;
		}
	}

	/**
	 * The scan, standby, reset, session and accessory callbacks are ignored.
	 */
	@Override
	public void onBtv2ScanStopped() {
	}

	@Override
	public void onEnterStandbyMode() {
	}

	@Override
	public void onDeviceReset() {
	}

	@Override
	public void onSessionInitialized() {
	}

	@Override
	public void onAccessoryStateChanged(boolean disconnected) {
	}

	/**
	 * Firmware update outcomes and their response tables are not forwarded.
	 */
	@Override
	public void onReturnFirmwareUpdateResult(boolean isUpdateSuccess, Hashtable firmwareUpdateResponse) {
	}

	@Override
	public void onSerialDisconnected() {
	}

	@Override
	public void onBluetoothStateChanged(boolean disconnected) {
	}

	/**
	 * Of the callbacks from here to the end of the class, this is the only one that reaches the
	 * driver.
	 */
	@Override
	public void onReturnIntegrityCheckResult(boolean integrity) {
		controller.notifyIntegrityCheckResult(integrity);
	}

	@Override
	public void onBtv4ScanStopped() {
	}

	@Override
	public void onBtv2ScanTimeout() {
	}

	@Override
	public void onBtv4ScanTimeout() {
	}

	/**
	 * Online transaction, session, key update and TLV update results are all dropped. In this
	 * listener, the application receives transaction outcomes only through
	 * onReturnTransactionResult.
	 */
	@Override
	public void onReturnOnlineTransactionResult(boolean isOnlineTrxApproved, Hashtable encTlv) {
	}

	@Override
	public void onReturnInitSessionResult(boolean isSuccess,Hashtable tlv) {
	}

	@Override
	public void onReturnKeyUpdateResult(boolean isSuccess,Hashtable tlv) {
	}

	@Override
	public void onReturnTlvUpdateResult(boolean isSuccess,Hashtable tlv) {
	}

}
