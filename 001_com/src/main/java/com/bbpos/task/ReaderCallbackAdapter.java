/*
 * Translates every callback the app controller makes on its ControllerListener into a call on one
 * EmvSwipeController2 handler. Enums and card records are converted into task-level ReaderTypes
 * values or Config objects on the way. Most callbacks forward their arguments unchanged. The
 * display, card, transaction, battery and error callbacks switch on the incoming enum and pick a
 * target constant; some of these merge several source values into one target or drop values
 * entirely. Several callbacks have empty bodies. The state held here is the handler set at
 * construction and a finished flag that onComplete and onShutdown raise.
 */
package com.bbpos.task;

import com.bbpos.app.Controller.BatteryEvent;
import com.bbpos.app.Controller.CardCheckMode;
import com.bbpos.app.Controller.CardEvent;
import com.bbpos.app.controller.CardRecord;
import com.bbpos.app.Controller.ConnectionHandler;
import com.bbpos.app.Controller.ControllerListener;
import com.bbpos.app.Controller.ErrorCode;
import com.bbpos.app.Controller.SecurityEvent;
import com.bbpos.app.Controller.KeyEvent;
import com.bbpos.app.Controller.ReaderEvent;
import com.bbpos.app.Controller.TransactionEvent;
import com.bbpos.task.ReaderTypes.BatteryLevel;
import com.bbpos.task.ReaderTypes.CardStatus;
import com.bbpos.task.ReaderTypes.DisplayMessage;
import com.bbpos.task.ReaderTypes.EmvResult;
import com.bbpos.task.ReaderTypes.ReaderError;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The <code>ReaderCallbackAdapter</code> class forwards on (to the specified
 * EmvSwipeController2 object) all app controller events.
 * 
 */
final class ReaderCallbackAdapter implements ControllerListener {

	/**
	 * Assigned only by the constructor and never null-checked. Almost every callback dereferences
	 * it, so a null handler fails with NullPointerException on the first such event.
	 */
	private EmvSwipeController2 handler;
	/**
	 * Starts false and is set true by onComplete or onShutdown. Nothing here sets it back to
	 * false, so one adapter instance reports finished from then on.
	 */
	protected boolean finished = false;

	/*
	 * Constructor.
	 * 
	 * @param handler	the EmvSwipeController2 object to which the app controller events are forwarded.
	 */
	protected ReaderCallbackAdapter(EmvSwipeController2 handler) {
		this.handler = handler;
	}

	@Override
	public final void onCheckCardMode(CardCheckMode mode) {
		// TypeMapper converts the controller's mode into the handler's own check-card mode type
		// before posting.
		handler.postCheckCardMode(TypeMapper.toCheckCardMode(mode));
	}
	
	@Override
	public final void onCancelled() {
		handler.postCancelled();
	}

	@Override
	public final void onDeviceReady() {
		handler.postDeviceReady();
	}

	@Override
	public final void onIdle() {
		handler.postIdle();
	}

	@Override
	public final void onBusy() {
		handler.postBusy();
	}

	@Override
	public final void onDisplayMessage(ConnectionHandler status) {
		// Maps each constant to the DisplayMessage of the same name. A constant with no case here
		// posts nothing, and a null status makes the switch throw NullPointerException.
		switch(status) {
			case AMOUNT:
				handler.handleEvent(DisplayMessage.AMOUNT);
				break;
			case AMOUNT_OK_OR_NOT:
				handler.handleEvent(DisplayMessage.AMOUNT_OK_OR_NOT);
				break;
			case APPROVED:
				handler.handleEvent(DisplayMessage.APPROVED);
				break;
			case CALL_YOUR_BANK:
				handler.handleEvent(DisplayMessage.CALL_YOUR_BANK);
				break;
			case CANCEL_OR_ENTER:
				handler.handleEvent(DisplayMessage.CANCEL_OR_ENTER);
				break;
			case CAPK_LOADING_FAILED:
				handler.handleEvent(DisplayMessage.CAPK_LOADING_FAILED);
				break;
			case CARD_ERROR:
				handler.handleEvent(DisplayMessage.CARD_ERROR);
				break;
			case DECLINED:
				handler.handleEvent(DisplayMessage.DECLINED);
				break;
			case ENTER_AMOUNT:
				handler.handleEvent(DisplayMessage.ENTER_AMOUNT);
				break;
			case ENTER_PIN:
				handler.handleEvent(DisplayMessage.ENTER_PIN);
				break;
			case INCORRECT_PIN:
				handler.handleEvent(DisplayMessage.INCORRECT_PIN);
				break;
			case INSERT_CARD:
				handler.handleEvent(DisplayMessage.INSERT_CARD);
				break;
			case LAST_PIN_TRY:
				handler.handleEvent(DisplayMessage.LAST_PIN_TRY);
				break;
			case NOT_ACCEPTED:
				handler.handleEvent(DisplayMessage.NOT_ACCEPTED);
				break;
			case ONLINE_REQUIRED:
				handler.handleEvent(DisplayMessage.ONLINE_REQUIRED);
				break;
			case PIN_OK:
				handler.handleEvent(DisplayMessage.PIN_OK);
				break;
			case PLEASE_WAIT:
				handler.handleEvent(DisplayMessage.PLEASE_WAIT);
				break;
			case PRESENT_ONLY_ONE_CARD:
				handler.handleEvent(DisplayMessage.PRESENT_ONLY_ONE_CARD);
				break;
			case PROCESSING:
				handler.handleEvent(DisplayMessage.PROCESSING);
				break;
			case PROCESSING_ERROR:
				handler.handleEvent(DisplayMessage.PROCESSING_ERROR);
				break;
			case REFER_TO_YOUR_PAYMENT_DEVICE:
				handler.handleEvent(DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
				break;
			case REMOVE_CARD:
				handler.handleEvent(DisplayMessage.REMOVE_CARD);
				break;
			case TRANSACTION_TERMINATED:
				handler.handleEvent(DisplayMessage.TRANSACTION_TERMINATED);
				break;
			case TRY_AGAIN:
				handler.handleEvent(DisplayMessage.TRY_AGAIN);
				break;
			case TRY_ANOTHER_INTERFACE:
				handler.handleEvent(DisplayMessage.TRY_ANOTHER_INTERFACE);
				break;
			case USE_CHIP_READER:
				handler.handleEvent(DisplayMessage.USE_CHIP_READER);
				break;
			case USE_MAG_STRIPE:
				handler.handleEvent(DisplayMessage.USE_MAG_STRIPE);
				break;
			case WELCOME:
				handler.handleEvent(DisplayMessage.WELCOME);
				break;
			case INSERT_OR_TAP_CARD:
				handler.handleEvent(DisplayMessage.INSERT_OR_TAP_CARD);
				break;
			case SELECT_ACCOUNT:
				handler.handleEvent(DisplayMessage.SELECT_ACCOUNT);
				break;
			case APPROVED_PLEASE_SIGN:
				handler.handleEvent(DisplayMessage.APPROVED_PLEASE_SIGN);
				break;
			case TAP_CARD_AGAIN:
				handler.handleEvent(DisplayMessage.TAP_CARD_AGAIN);
				break;
			case AUTHORISING:
				handler.handleEvent(DisplayMessage.AUTHORISING);
				break;
			case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
				handler.handleEvent(DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
				break;
			case INSERT_OR_SWIPE_CARD:
				handler.handleEvent(DisplayMessage.INSERT_OR_SWIPE_CARD);
				break;
			case MULTIPLE_CARDS_DETECTED:
				handler.handleEvent(DisplayMessage.MULTIPLE_CARDS_DETECTED);
				break;
		}
	}

	@Override
	public final void onEnd() {
		handler.postEnd();
	}

	@Override
	public final void onMessage(String message) {
		handler.postMessage(message);
	}

	@Override
	public final void onStopped(ReaderEvent message) {
		// The ReaderEvent argument is not passed on, so the handler learns only that a stop
		// happened, not its reason.
		handler.postStop();
	}

	@Override
	public final void onDevicesDetected(List<String> detectedDevices) {
		// The cast requires the controller to pass an ArrayList. Any other List implementation
		// throws ClassCastException here.
		handler.postStringList((ArrayList<String>) detectedDevices);
	}

	@Override
	public final void onCleared() {
		handler.postClear();
	}

	@Override
	public final void onWaiting() {
		handler.postWait();
	}

	@Override
	public final void onStatus(String status) {
		handler.postStatus(status);

	}

	/**
	 * The received table is not forwarded and this callback has no effect; onCardPresence,
	 * onWaitForCard, onCardError and the other empty bodies below behave the same way.
	 */
	@Override
	public final void onDataReceived(Hashtable<String, String> data) {
		
	}

	@Override
	public final void onCardPresence(boolean isExistCard) {
		
	}
	
	@Override
	public final void onApduResult(boolean isSuccess, Hashtable<String, String> dataTable) {
		// Hashtable.get returns null for an absent key.
		String apdu = dataTable.get("apdu");
		// Integer.parseInt throws NumberFormatException if "apduLength" is missing (null) or not a
		// decimal integer, and in that case nothing is posted. For example, "12" becomes 12.
		int apduLength = Integer.parseInt(dataTable.get("apduLength"));
		handler.postApdu(isSuccess, apdu, apduLength);
	}

	@Override
	public final void onDeviceInfo(String result) {
		handler.postDeviceInfo(result);
	}

	@Override
	public final void onAvailabilityChanged(boolean available) {
		// Availability is pushed into the handler through a setter rather than a post method.
		handler.setAvailable(available);
	}

	@Override
	public final void onCardRecord(CardRecord cardRecord) {
		handler.postCard(TypeMapper.toConfig(cardRecord));
	}

	@Override
	public final void onCardRecords(List<CardRecord> cardList) {
		// Converts the records one by one in list order. An empty cardList still posts an empty
		// list, and a null cardList throws before anything is posted.
		List<Config> list = new ArrayList<Config>();
		for (int i = 0; i < cardList.size(); i++) {
			list.add(TypeMapper.toConfig(cardList.get(i)));
		}
		handler.postConfigs(list);
	}

	@Override
	public final void onInfo(String errorMessage) {
		handler.postInfo(errorMessage);
	}

	@Override
	public final void onCardEvent(CardEvent event, Hashtable<String, String> result) {
		CardStatus status;
		// Every case maps to the CardStatus of the same name except NO_CARD, which becomes NONE.
		// Any other CardEvent hits the default and returns early, so neither the event nor its
		// result table reaches the handler.
		switch (event) {
		case BAD_SWIPE:
			status = CardStatus.BAD_SWIPE;
			break;
		case ICC:
			status = CardStatus.ICC;
			break;
		case MAG_HEAD_FAIL:
			status = CardStatus.MAG_HEAD_FAIL;
			break;
		case MCR:
			status = CardStatus.MCR;
			break;
		case NOT_ICC:
			status = CardStatus.NOT_ICC;
			break;
		case NO_CARD:
			status = CardStatus.NONE;
			break;
		case TAP_CARD_DETECTED:
			status = CardStatus.TAP_CARD_DETECTED;
			break;
		default:
			return;
		}
		handler.postCardEvent(status, result);
	}

	@Override
	public final void onParams(Hashtable<String, String> data) {
		handler.postParams(data);
	}

	@Override
	public final void onWaitForCard(boolean needToWaitForCard) {
		
	}
	
	@Override
	public final void onStatusUpdate(boolean initialResult, String tamperData) {
		handler.postStatusUpdate(initialResult, tamperData);
	}

	@Override
	public final void onAlert(boolean isAudioJack, final String errorMessage) {
		handler.postAlert(isAudioJack, errorMessage);
	}

	@Override
	public final void onLog(final String message) {
		handler.postLog(message);
	}

	@Override
	public final void onStrings(String[] message) {
		handler.postStrings(message);
	}

	@Override
	public final void onNotify(final String message) {
		handler.postNotify(message);
	}

	@Override
	public final void onDeviceData(Hashtable<String, String> result) {
		handler.postDeviceData(result);
	}

	@Override
	public final void onValues(String[] message) {
		handler.postValues(message);
	}

	@Override
	public final void onCardError(CardEvent event, String errorMessage) {
		
	}

	@Override
	public final void onCardExists(boolean cardExists) {

	}

	@Override
	public final void onSecurityData(boolean option, Hashtable<String, String> data) {
		handler.postSecurityData(option, data);
	}

	@Override
	public final void onResult(Hashtable<String, String> result) {
		handler.postResult(result);
	}

	@Override
	public final void onData(Hashtable<String, String> data) {
		handler.postData(data);
	}

	@Override
	public final void onSecurityEvent(SecurityEvent event, String errorMessage) {
		
	}

	@Override
	public final void onKeyEvent(KeyEvent event, Hashtable<String, String> description) {
		
	}

	@Override
	public final void onTamper(boolean isTampered) {
		handler.postTamper(isTampered);
	}

	@Override
	public final void onAtrData(boolean result, Hashtable<String, String> resultData) {
		// Both the ATR string and the key serial number may be null if their keys are absent; only
		// atrLength is parsed.
		String atrData = resultData.get("atr");
		// Same rule as the APDU length: a missing or non-numeric "atrLength" throws
		// NumberFormatException and skips the post.
		int atrLength = Integer.parseInt(resultData.get("atrLength"));
		String ksn = resultData.get("ksn");
		handler.postAtrData(result, ksn, atrData, atrLength);
	}

	@Override
	public final void onVersion(String version) {
		handler.postVersion(version);
	}

	@Override
	public final void onTransactionEvent(TransactionEvent event) {
		EmvResult result;
		// NOT_ACCEPTED and DECLINED both become EmvResult.DECLINED, so the handler cannot tell
		// them apart. Unlisted events return through the default without posting.
		switch(event) {
		case APPLICATION_BLOCKED:
			result = EmvResult.APPLICATION_BLOCKED;
			break;
		case APPROVED:
			result = EmvResult.APPROVED;
			break;
		case CANCEL:
			result = EmvResult.CANCEL;
			break;
		case CAPK_FAIL:
			result = EmvResult.CAPK_FAIL;
			break;
		case CARD_BLOCKED:
			result = EmvResult.CARD_BLOCKED;
			break;
		case CARD_NOT_SUPPORTED:
			result = EmvResult.CARD_NOT_SUPPORTED;
			break;
		case CONDITION_NOT_SATISFIED:
			result = EmvResult.CONDITION_NOT_SATISFIED;
			break;
		case DECLINED:
			result = EmvResult.DECLINED;
			break;
		case DEVICE_ERROR:
			result = EmvResult.DEVICE_ERROR;
			break;
		case ICC_CARD_REMOVED:
			result = EmvResult.ICC_CARD_REMOVED;
			break;
		case INVALID_ICC_DATA:
			result = EmvResult.INVALID_ICC_DATA;
			break;
		case MISSING_MANDATORY_DATA:
			result = EmvResult.MISSING_MANDATORY_DATA;
			break;
		case NOT_ACCEPTED:
			result = EmvResult.DECLINED;
			break;
		case NOT_ICC:
			result = EmvResult.NOT_ICC;
			break;
		case NO_EMV_APPS:
			result = EmvResult.NO_EMV_APPS;
			break;
		case TERMINATED:
			result = EmvResult.TERMINATED;
			break;
		default:
			return;
		}
		// The result always carries a new, empty table, because the controller callback supplies
		// no transaction data.
		handler.postEmvResult(result, new Hashtable<String, String>());
	}

	@Override
	public final void onEnable(boolean isEnable) {
		handler.postEnable(isEnable);
	}

	@Override
	public final void onIntegerData(Hashtable<Integer, String> data) {
		handler.postIntegerData(data);
	}

	@Override
	public final void onNotice(String notice) {
		handler.postNotice(notice);
	}

	@Override
	public final void onBatteryEvent(BatteryEvent event) {
		// Only CRITICALLY_LOW and LOW produce a BatteryLevel post; every other battery event is
		// ignored by the default.
		switch(event) {
		case CRITICALLY_LOW:
			handler.postBattery(BatteryLevel.CRITICALLY_LOW);
			break;
		case LOW:
			handler.postBattery(BatteryLevel.LOW);
			break;
		default:
			break;
		}
	}

	@Override
	public final void onNotOpen() {
		handler.postNotOpen();
	}

	@Override
	public final void onDeviceAttached() {
		
	}

	@Override
	public final void onDeviceDetached() {
		
	}

	@Override
	public final void onNoDeviceFound() {
		
	}

	@Override
	public final void onDevicePresent() {
		
	}

	@Override
	public final void onWaitingForCard() {
		
	}

	@Override
	public final void onMessageCode(int message) {
		
	}

	@Override
	public final void onComplete() {
		// Completion and shutdown are not posted to the handler; they only mark this adapter
		// finished.
		finished = true;
	}

	@Override
	public final void onShutdown() {
		// Shares the same flag as onComplete, so a reader of finished cannot tell which of the two
		// events ended the session.
		finished = true;
	}

	@Override
	public final void onError(ErrorCode error) {
		// CMD_NOT_SUPPORT is reported as CMD_NOT_AVAILABLE and WAITING_FOR_DEVICE as DEVICE_BUSY.
		// COMM_LINK_UNINITIALIZED, FIRMWARE_NOT_SUPPORTED and INVALID_FUNCTION_IN_CURRENT_MODE
		// post nothing. With no default branch, any other code also posts nothing.
		switch(error) {
		case CMD_NOT_AVAILABLE:
			handler.postError(ReaderError.CMD_NOT_AVAILABLE);
			break;
		case CMD_NOT_SUPPORT:
			handler.postError(ReaderError.CMD_NOT_AVAILABLE);
			break;
		case COMM_ERROR:
			handler.postError(ReaderError.COMM_ERROR);
			break;
		case COMM_LINK_UNINITIALIZED:
			break;
		case CRC_ERROR:
			handler.postError(ReaderError.CRC_ERROR);
			break;
		case DEVICE_BUSY:
			handler.postError(ReaderError.DEVICE_BUSY);
			break;
		case FIRMWARE_NOT_SUPPORTED:
			break;
		case INPUT_INVALID:
			handler.postError(ReaderError.INPUT_INVALID);
			break;
		case INVALID_FUNCTION_IN_CURRENT_MODE:
			break;
		case TIMEOUT:
			handler.postError(ReaderError.TIMEOUT);
			break;
		case UNKNOWN:
			handler.postError(ReaderError.UNKNOWN);
			break;
		case VOLUME_WARNING_NOT_ACCEPTED:
			handler.postError(ReaderError.VOLUME_WARNING_NOT_ACCEPTED);
			break;
		case WAITING_FOR_DEVICE:
			handler.postError(ReaderError.DEVICE_BUSY);
			break;
		case FAIL_TO_START_AUDIO:
			// sessionOpen is static, so this clears it for every EmvSwipeController2 instance.
			// Clearing it before postError means the flag is already false when the handler
			// receives the error.
			EmvSwipeController2.sessionOpen = false;
			handler.postError(ReaderError.FAIL_TO_START_AUDIO);
			break;
		}
	}

	@Override
	public final void onDebugMessage(String message) {
		// The message goes to DebugLog first and is then posted, so it is logged locally even if
		// posting fails.
		DebugLog.log(message);
		handler.postLogMessage(message);
	}
}
