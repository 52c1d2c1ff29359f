/*
 * Adapts callbacks from the BBDeviceController listener interface into calls on one
 * WisePadController. Each callback does one of three things: it forwards its arguments unchanged,
 * it translates a device-controller enum constant into the WisePadController constant of the same
 * name before notifying, or it does nothing. The translating switches leave their result null for
 * constants with no counterpart, and a null check then skips the notification, so unmapped events
 * are dropped without any signal. The handler keeps no state besides the controller reference.
 * Callback order and threading are therefore set entirely by whatever invokes this listener.
 */
package com.bbpos.wisepad;

import com.bbpos.app.controller.CardRecord;
import com.bbpos.app.controller.BBDeviceController.BatteryEvent;
import com.bbpos.app.controller.BBDeviceController.CardEvent;
import com.bbpos.app.controller.BBDeviceController;
import com.bbpos.app.controller.BBDeviceController.ConnectionHandler;
import com.bbpos.app.controller.BBDeviceController.ControllerListener;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;
import com.bbpos.app.controller.BBDeviceController.KeyEvent;
import com.bbpos.app.controller.BBDeviceController.ReaderEvent;
import com.bbpos.app.controller.BBDeviceController.SecurityEvent;
import com.bbpos.app.controller.BBDeviceController.TransactionEvent;
import com.bbpos.wisepad.WisePadController.BatteryStatus;
import com.bbpos.wisepad.WisePadController.CheckCardMode;
import com.bbpos.wisepad.WisePadController.CheckCardResult;
import com.bbpos.wisepad.WisePadController.DisplayText;
import com.bbpos.wisepad.WisePadController.Error;
import com.bbpos.wisepad.WisePadController.PhoneEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntryResult;
import com.bbpos.wisepad.WisePadController.PinEntrySource;
import com.bbpos.wisepad.WisePadController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Declared final and package-private, so it cannot be subclassed and is only visible inside this
 * package.
 */
final class DeviceHandler implements ControllerListener {
	/**
	 * The single target of every forwarded event. It is assigned once in the constructor and never
	 * reassigned here, although it is not declared final.
	 */
	private WisePadController controller;
	
	/**
	 * The controller is stored without a null check, so a null argument only fails later, as a
	 * NullPointerException in the first callback that forwards.
	 */
	protected DeviceHandler(WisePadController controller) {
		this.controller = controller;
	}

	/**
	 * On connect, the link layer is given the connect command; it tells the listener the link is up.
	 */
	@Override
	public void onBTv2Connected() {
		// Unlike the other connection callbacks, this one does not call a notify method directly;
		// it goes through sendSimpleCommand with the BluetoothLink.CONNECTED constant.
		controller.sendSimpleCommand(BluetoothLink.CONNECTED);
	}

	/**
	 * Whether a disconnect is forwarded depends only on the static newProtocol flag. When that
	 * flag is false, this callback has no effect.
	 */
	@Override
	public void onDisconnected() {
		if (WisePadController.newProtocol) { // else stopBTv2 has reported it
			controller.notifyBtv2Disconnected();
		}
	}

	/**
	 * A version 4 Bluetooth connection is passed on directly, with no protocol flag check as in
	 * onDisconnected.
	 */
	@Override
	public void onBTv4Connected() {
		controller.notifyBtv4Connected();
	}

	/**
	 * A serial connection is reported to the controller as the device being ready rather than as a
	 * link event.
	 */
	@Override
	public void onSerialConnected() {
		controller.notifyDeviceReady();
	}

	/**
	 * The serial disconnect is likewise reported as a general device disconnect.
	 */
	@Override
	public void onSerialDisconnected() {
		controller.notifyDeviceDisconnected();
	}

	/**
	 * Each of the four read modes maps to the WisePadController mode of the same name. Any other
	 * constant matches no case, and nothing is notified.
	 */
	@Override
	public void onWaitingForCard(BBDeviceController.CheckCardMode cardReadMode) {
		switch (cardReadMode) {
		case SWIPE:
			controller.notifyWaitingForCard(CheckCardMode.SWIPE);
			break;
		case INSERT:
			controller.notifyWaitingForCard(CheckCardMode.INSERT);
			break;
		case TAP:
			controller.notifyWaitingForCard(CheckCardMode.TAP);
			break;
		case SWIPE_OR_INSERT:
			controller.notifyWaitingForCard(CheckCardMode.SWIPE_OR_INSERT);
			break;
		}
	}

	@Override
	public void onReturnTransactionResult(TransactionEvent transactionEvent) {
		// Every case that breaks out of the switch assigns a value, and the remaining cases return
		// early, so notifyTransactionResult is never reached with null.
		TransactionResult transactionResult = null;
		
		// Switching on a null event throws NullPointerException before any mapping happens.
		switch (transactionEvent) {
		case APPROVED:
			transactionResult = TransactionResult.APPROVED;
			break;
		case TERMINATED:
			transactionResult = TransactionResult.TERMINATED;
			break;
		case DECLINED:
			transactionResult = TransactionResult.DECLINED;
			break;
		case CANCEL:
			transactionResult = TransactionResult.CANCEL;
			break;
		case CAPK_FAIL:
			transactionResult = TransactionResult.CAPK_FAIL;
			break;
		case NOT_ICC:
			transactionResult = TransactionResult.NOT_ICC;
			break;
		case CARD_BLOCKED:
			transactionResult = TransactionResult.CARD_BLOCKED;
			break;
		case DEVICE_ERROR:
			transactionResult = TransactionResult.DEVICE_ERROR;
			break;
		case CARD_NOT_SUPPORTED:
			transactionResult = TransactionResult.CARD_NOT_SUPPORTED;
			break;
		case MISSING_MANDATORY_DATA:
			transactionResult = TransactionResult.MISSING_MANDATORY_DATA;
			break;
		case NO_EMV_APPS:
			transactionResult = TransactionResult.NO_EMV_APPS;
			break;
		case INVALID_ICC_DATA:
			transactionResult = TransactionResult.INVALID_ICC_DATA;
			break;
		case CONDITION_NOT_SATISFIED:
			transactionResult = TransactionResult.CONDITION_NOT_SATISFIED;
			break;
		case APPLICATION_BLOCKED:
			transactionResult = TransactionResult.APPLICATION_BLOCKED;
			break;
		case ICC_CARD_REMOVED:
			transactionResult = TransactionResult.ICC_CARD_REMOVED;
			break;
		// NOT_ACCEPTED is reported to the caller as a DECLINED transaction result.
		case NOT_ACCEPTED:
			transactionResult = TransactionResult.DECLINED;
			break;
		// SELECT_APP_FAIL, and any event not listed, return before notifying, so the caller
		// receives no transaction result for them.
		case SELECT_APP_FAIL:
			return;
		default:
			return;
		}
		
		// A new empty Hashtable is built on every call, so listeners always get a non-null map
		// that carries no extra data.
		controller.notifyTransactionResult(transactionResult, new Hashtable<String,String>());
	}

	@Override
	public void f() {
	}

	@Override
	public void g() {
	}

	/**
	 * The body is empty; keypad PIN outcomes reach the controller only through
	 * onReturnPinEntryResult.
	 */
	@Override
	public void onPinEntryDone() {
	}

	@Override
	public void onRequestClearDisplay() {
		controller.notifyClearDisplay();
	}

	/**
	 * The keymode value is forwarded as the argument of notifyDeviceError. No printer data is
	 * produced here.
	 */
	@Override
	public void onRequestPrinterData(int keymode) {
		controller.notifyDeviceError(keymode);
	}

	@Override
	public void onRequestDisplayText(ConnectionHandler displayText) {
		// The value stays null for AMOUNT, ENTER_AMOUNT, ENTER_PIN and any unlisted constant, and
		// the guard at the end then suppresses notifyDisplayText.
		DisplayText displayTextResult = null;
		
		switch (displayText) {
		case AMOUNT:
			break;
		case AMOUNT_OK_OR_NOT:
			displayTextResult = DisplayText.AMOUNT_OK_OR_NOT;
			break;
		case ENTER_AMOUNT:
			break;
		case APPROVED:
			displayTextResult = DisplayText.APPROVED;
			break;
		case CALL_YOUR_BANK:
			displayTextResult = DisplayText.CALL_YOUR_BANK;
			break;
		case CANCEL_OR_ENTER:
			displayTextResult = DisplayText.CANCEL_OR_ENTER;
			break;
		case CARD_ERROR:
			displayTextResult = DisplayText.CARD_ERROR;
			break;
		case CAPK_LOADING_FAILED:
			displayTextResult = DisplayText.CAPK_LOADING_FAILED;
			break;
		case DECLINED:
			displayTextResult = DisplayText.DECLINED;
			break;
		case INCORRECT_PIN:
			displayTextResult = DisplayText.INCORRECT_PIN;
			break;
		// ENTER_PIN is not shown as text. It is reported as a keypad PIN entry source, the same
		// notification that onRequestPinEntry sends for KEYPAD, and the display result stays null.
		case ENTER_PIN:
			controller.notifyPinEntrySource(PinEntrySource.KEYPAD);
			break;
		case INSERT_CARD:
			displayTextResult = DisplayText.INSERT_CARD;
			break;
		case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
			displayTextResult = DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
			break;
		case INSERT_OR_TAP_CARD:
			displayTextResult = DisplayText.INSERT_OR_TAP_CARD;
			break;
		case INSERT_OR_SWIPE_CARD:
			displayTextResult = DisplayText.INSERT_OR_SWIPE_CARD;
			break;
		case LAST_PIN_TRY:
			displayTextResult = DisplayText.LAST_PIN_TRY;
			break;
		case MULTIPLE_CARDS_DETECTED:
			displayTextResult = DisplayText.MULTIPLE_CARDS_DETECTED;
			break;
		case NOT_ACCEPTED:
			displayTextResult = DisplayText.NOT_ACCEPTED;
			break;
		case ONLINE_REQUIRED:
			displayTextResult = DisplayText.ONLINE_REQUIRED;
			break;
		case PIN_OK:
			displayTextResult = DisplayText.PIN_OK;
			break;
		case PLEASE_WAIT:
			displayTextResult = DisplayText.PLEASE_WAIT;
			break;
		case PRESENT_ONLY_ONE_CARD:
			displayTextResult = DisplayText.PRESENT_ONLY_ONE_CARD;
			break;
		case PROCESSING:
			displayTextResult = DisplayText.PROCESSING;
			break;
		case PROCESSING_ERROR:
			displayTextResult = DisplayText.PROCESSING_ERROR;
			break;
		case REFER_TO_YOUR_PAYMENT_DEVICE:
			displayTextResult = DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
			break;
		case REMOVE_CARD:
			displayTextResult = DisplayText.REMOVE_CARD;
			break;
		case SELECT_ACCOUNT:
			displayTextResult = DisplayText.SELECT_ACCOUNT;
			break;
		case TAP_CARD_AGAIN:
			displayTextResult = DisplayText.TAP_CARD_AGAIN;
			break;
		case TRANSACTION_TERMINATED:
			displayTextResult = DisplayText.TRANSACTION_TERMINATED;
			break;
		case TRY_AGAIN:
			displayTextResult = DisplayText.TRY_AGAIN;
			break;
		case TRY_ANOTHER_INTERFACE:
			displayTextResult = DisplayText.TRY_ANOTHER_INTERFACE;
			break;
		case USE_CHIP_READER:
			displayTextResult = DisplayText.USE_CHIP_READER;
			break;
		case USE_MAG_STRIPE:
			displayTextResult = DisplayText.USE_MAG_STRIPE;
			break;
		case WELCOME:
			displayTextResult = DisplayText.WELCOME;
			break;
		case AUTHORISING:
			displayTextResult = DisplayText.AUTHORISING;
			break;
		case APPROVED_PLEASE_SIGN:
			displayTextResult = DisplayText.APPROVED_PLEASE_SIGN;
			break;
		}
		
		// This guard is what drops the text requests that have no counterpart.
		if (displayTextResult != null)
			controller.notifyDisplayText(displayTextResult);
	}

	@Override
	public void onRequestFinalConfirm() {
		controller.notifyFinalConfirm();
	}

	@Override
	public void onRequestOnlineProcess(String emvOption) {
		controller.notifyOnlineProcess(emvOption);

	}

	/**
	 * Only PHONE and KEYPAD are forwarded; any other reader event matches no case and is ignored.
	 */
	@Override
	public void onRequestPinEntry(ReaderEvent pinEntrySource) {
		switch (pinEntrySource) {
		case PHONE:
			controller.notifyPinEntrySource(PinEntrySource.PHONE);
			break;
		case KEYPAD:
			controller.notifyPinEntrySource(PinEntrySource.KEYPAD);
			break;
		}

	}

	/**
	 * The cast requires the runtime list to be an ArrayList. Any other List implementation makes
	 * this line throw ClassCastException before notifyAppList is called.
	 */
	@Override
	public void onRequestSelectApplication(List<String> aidList) {
		controller.notifyAppList((ArrayList<String>) aidList);
	}

	/**
	 * This call uses requestSetAmount rather than a notify method, but it still passes no
	 * arguments.
	 */
	@Override
	public void onRequestSetAmount() {
		controller.requestSetAmount();
	}

	@Override
	public void onRequestTerminalTime() {
		controller.notifyTerminalTime();
	}

	@Override
	public void onRequestVerifyID(String sResponseData) {
		controller.notifyVerifyId(sResponseData);
	}

	@Override
	public void onReturnAmount(Hashtable<String, String> decodeData) {
		controller.notifyAmount(decodeData);
	}

	@Override
	public void onReturnAmountConfirmResult(boolean isTampered) {
		controller.notifyAmountConfirmResult(isTampered);
	}

	@Override
	public void onReturnApduResult(boolean isSuccess, Hashtable<String, String> decodeData) {
	}

	@Override
	public void onReturnBatchData(String foreignKeySerialNumber) {
		controller.notifyBatchData(foreignKeySerialNumber);
	}
	
	@Override
	public void onReturnCancelCheckCardResult(boolean isApproved) {
		controller.notifyCancelCheckCardResult(isApproved);
	}

	@Override
	public void onReturnCAPKDetail(CardRecord record) {
	}

	@Override
	public void onReturnCAPKList(List<CardRecord> list) {
	}

	@Override
	public void d(String sResult) {
	}
	
	/**
	 * NO_CARD is reported as NONE. USE_ICC_CARD has its own case but leaves the result null, so it
	 * is dropped, like any unlisted constant.
	 */
	@Override
	public void onReturnCheckCardResult(CardEvent cardMode, Hashtable<String, String> decodeData) {
		CheckCardResult checkCardResult = null;
		switch (cardMode) {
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
		case USE_ICC_CARD:
			break;
		}

		// The decoded data map is forwarded unchanged, and only when a result was mapped.
		if (checkCardResult != null)
			controller.notifyCheckCardResultData(checkCardResult, decodeData);
	}

	@Override
	public void onReturnDeviceInfo(Hashtable<String, String> sResponseData) {
		controller.notifyDeviceInfo(sResponseData);
	}

	@Override
	public void onReturnDisableInputAmountResult(boolean isSuccess) {
		controller.notifyDisableInputAmountResult(isSuccess);
	}

	@Override
	public void onReturnEmvCardBalance(boolean isSuccess, String result) {
		controller.notifyEmvCardBalance(isSuccess, result);
	}

	@Override
	public void onReturnEmvCardDataResult(boolean isSuccess, String result) {
		controller.notifyEmvCardData(isSuccess, result);
	}

	@Override
	public void onReturnEmvCardNumber(String sResult) {
		controller.notifyEmvCardNumber(sResult);
	}

	@Override
	public void onReturnEmvLoadLog(String[] sResult) {
		controller.notifyEmvLoadLog(sResult);
	}

	@Override
	public void f(String sResult) {
	}

	@Override
	public void onReturnEmvReportList(Hashtable<String, String> sResult) {
	}

	@Override
	public void onReturnEmvTransactionLog(String[] result) {
		controller.notifyEmvTransactionLog(result);
	}

	@Override
	public void onReturnEnableInputAmountResult(boolean isResultInfo) {
		controller.notifyEnableInputAmountResult(isResultInfo);
	}

	@Override
	public void onReturnEncryptDataResult(boolean success, Hashtable<String, String> sResult) {
		controller.notifyEncryptDataResult(success, sResult);
	}

	@Override
	public void onReturnKsn(Hashtable<String, String> sResult) {
	}

	@Override
	public void onReturnEncryptPinResult(Hashtable<String, String> sResult) {
	}

	/**
	 * This uses the same mapping as onReturnCheckCardResult without TAP_CARD_DETECTED and
	 * USE_ICC_CARD. Either of those leaves the result null, and the card number is then not
	 * forwarded.
	 */
	@Override
	public void onReturnMagStripeCardNumber(CardEvent checkCardMode, String sResult) {
		CheckCardResult checkCardResult = null;
		switch (checkCardMode) {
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
		}

		if (checkCardResult != null)
			controller.notifyMagStripeCardNumber(checkCardResult, sResult);
	}

	/**
	 * The five phone entry outcomes map by name, and the entered string is passed through
	 * untouched. An unlisted outcome discards the string along with the event.
	 */
	@Override
	public void onReturnPhoneNumber(SecurityEvent phoneEntryResult, String sResult) {
		PhoneEntryResult phonePinEntryResult = null;
		switch (phoneEntryResult) {
		case ENTERED:
			phonePinEntryResult = PhoneEntryResult.ENTERED;
			break;
		case TIMEOUT:
			phonePinEntryResult = PhoneEntryResult.TIMEOUT;
			break;
		case CANCEL:
			phonePinEntryResult = PhoneEntryResult.CANCEL;
			break;
		case WRONG_LENGTH:
			phonePinEntryResult = PhoneEntryResult.WRONG_LENGTH;
			break;
		case BYPASS:
			phonePinEntryResult = PhoneEntryResult.BYPASS;
			break;
		}

		if (phonePinEntryResult != null)
			controller.notifyPhoneEntryResult(phonePinEntryResult, sResult);
	}
	
	/**
	 * The seven PIN outcomes map by name, and the result map goes to the controller unchanged. For
	 * example, KEY_ERROR becomes PinEntryResult.KEY_ERROR together with its map.
	 */
	@Override
	public void onReturnPinEntryResult(KeyEvent keyEvent, Hashtable<String, String> sResult) {
		PinEntryResult pinEntryResult = null;
		switch (keyEvent) {
		case ENTERED:
			pinEntryResult = PinEntryResult.ENTERED;
			break;
		case BYPASS:
			pinEntryResult = PinEntryResult.BYPASS;
			break;
		case CANCEL:
			pinEntryResult = PinEntryResult.CANCEL;
			break;
		case TIMEOUT:
			pinEntryResult = PinEntryResult.TIMEOUT;
			break;
		case KEY_ERROR:
			pinEntryResult = PinEntryResult.KEY_ERROR;
			break;
		case WRONG_PIN_LENGTH:
			pinEntryResult = PinEntryResult.WRONG_PIN_LENGTH;
			break;
		case INCORRECT_PIN:
			pinEntryResult = PinEntryResult.INCORRECT_PIN;
			break;
		}

		if (pinEntryResult != null)
			controller.notifyPinEntryResult(pinEntryResult, sResult);
	}

	@Override
	public void onReturnUpdateCAPKResult(boolean isSignatureNeeded) {
	}

	@Override
	public void c(boolean success, Hashtable<String, String> sResult) {
	}

	@Override
	public void onReturnReversalData(String result) {
		controller.notifyReversalData(result);
	}

	@Override
	public void onReturnPowerOffIccResult(boolean requireOnline) {
	}

	@Override
	public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> indexedData) {
		controller.notifyViposBatchExchangeApduResult(indexedData);
	}

	@Override
	public void onReturnViposExchangeApduResult(String data) {
		controller.notifyViposExchangeApduResult(data);
	}

	/**
	 * Only LOW and CRITICALLY_LOW are forwarded; any other battery event is ignored.
	 */
	@Override
	public void onBatteryLow(BatteryEvent status) {
		switch (status) {
		case LOW:
			controller.notifyBatteryStatus(BatteryStatus.LOW);
			break;
		case CRITICALLY_LOW:
			controller.notifyBatteryStatus(BatteryStatus.CRITICALLY_LOW);
			break;
		}
	}

	@Override
	public void onPrinterOperationEnd() {
	}

	@Override
	public void onAudioDeviceNotFound() {
	}

	@Override
	public void onDevicePlugged() {
	}

	/**
	 * Several device codes collapse into one WisePadController error, and four are swallowed
	 * without any notification.
	 */
	@Override
	public void onError(ErrorCode controllerError) {
		switch (controllerError) {
		// BTV4_NOT_SUPPORTED, FIRMWARE_NOT_SUPPORTED, VOLUME_WARNING_NOT_ACCEPTED and
		// FAIL_TO_START_AUDIO all break without notifying.
		case BTV4_NOT_SUPPORTED:
			break;
		case CMD_NOT_AVAILABLE:
			controller.notifyError(Error.CMD_NOT_AVAILABLE);
			break;
		// CMD_NOT_SUPPORT is reported with the same error as CMD_NOT_AVAILABLE, so the listener
		// cannot tell the two apart.
		case CMD_NOT_SUPPORT:
			controller.notifyError(Error.CMD_NOT_AVAILABLE);
			break;
		case COMM_ERROR:
			controller.notifyError(Error.COMM_ERROR);
			break;
		case COMM_LINK_UNINITIALIZED:
			controller.notifyError(Error.COMM_LINK_UNINITIALIZED);
			break;
		case CRC_ERROR:
			controller.notifyError(Error.CRC_ERROR);
			break;
		case DEVICE_BUSY:
			controller.notifyError(Error.DEVICE_BUSY);
			break;
		case FIRMWARE_NOT_SUPPORTED:
			break;
		case INPUT_INVALID:
			controller.notifyError(Error.INPUT_INVALID);
			break;
		case TIMEOUT:
			controller.notifyError(Error.TIMEOUT);
			break;
		case UNKNOWN:
			controller.notifyError(Error.UNKNOWN);
			break;
		case VOLUME_WARNING_NOT_ACCEPTED:
			break;
		// WAITING_FOR_DEVICE is reported as DEVICE_BUSY, the same error the DEVICE_BUSY code
		// produces.
		case WAITING_FOR_DEVICE:
			controller.notifyError(Error.DEVICE_BUSY);
			break;
		case INVALID_FUNCTION_IN_CURRENT_MODE:
			controller.notifyError(Error.INVALID_FUNCTION_IN_CURRENT_MODE);
			break;
		// ILLEGAL_STATE is reported as FAIL_TO_START_BTV2, so both codes reach the listener as the
		// same error.
		case ILLEGAL_STATE:
			controller.notifyError(Error.FAIL_TO_START_BTV2);
			break;
		case FAIL_TO_START_BTV2:
			controller.notifyError(Error.FAIL_TO_START_BTV2);
			break;
		case FAIL_TO_START_AUDIO:
			break;
		case FAIL_TO_START_SERIAL:
			controller.notifyError(Error.FAIL_TO_START_SERIAL);
			break;
		}
	}

	/**
	 * Every debug message is written through LogUtil.log and then followed by notifyFinished, so
	 * each message also signals completion to the controller.
	 */
	@Override
	public void onDebugMessage(String result) {
		LogUtil.log(result);
		controller.notifyFinished();
	}
}
