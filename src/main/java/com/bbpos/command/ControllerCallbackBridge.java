/*
 * Translates each EmvSwipeController listener event into a call on the BBDeviceController held in
 * callback, so device events reach the application through that controller's own notify methods
 * and enum types. Most handlers convert their arguments first: listener enums are switched by name
 * into BBDeviceController enums, CAPK and terminal-setting values go through EnumMapper, and
 * scalar results are packed into Hashtables of strings. Server-connectivity and referral requests
 * are answered straight back to the device through the static
 * BBDeviceController.emvSwipeController and never reach callback. Progress reporting reads and
 * writes the static BBDeviceController.transactionAmount, onDevicePlugged records the event in
 * devicePlugged, and several events have empty handlers.
 */
package com.bbpos.command;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController.AutoConfigError;
import com.bbpos.emvswipe.EmvSwipeController.BatteryStatus;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.ReferralResult;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Declared final and with every handler final, so no subclass can change how an event is mapped;
 * each instance forwards to the single BBDeviceController given to its constructor.
 */
final class ControllerCallbackBridge implements EmvSwipeControllerListener {

    /**
     * Receiver of every forwarded notification, set once in the constructor and not reassigned in
     * this class. A null value makes each forwarding handler throw NullPointerException, while
     * handlers that answer the device directly or do nothing still run.
     */
    private BBDeviceController callback;
    /**
     * Starts false and is set to true only by onDevicePlugged; onDeviceUnplugged leaves it
     * unchanged. Being protected, it can be read by other classes in this package.
     */
    protected boolean devicePlugged = false;

    /**
     * The class is package-private, so only code in com.bbpos.command can construct the bridge;
     * the argument is stored without a null check.
     */
    protected ControllerCallbackBridge(BBDeviceController callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onAutoConfigCompleted(boolean isSuccess, String deviceName) {
        // The success flag and device name are handed to notifyFlagKey unchanged, so a null
        // deviceName also reaches the callback as null.
        callback.notifyFlagKey(isSuccess, deviceName);
    }

    @Override
    public final void onAutoConfigError(AutoConfigError error) {
        // Starting from null means a null error skips the switch and notifyAction still runs,
        // receiving null just as an unmapped constant would.
        BBDeviceController.ActionKind mapped = null;
        if (error != null) {
            // The switch works on the legacy constants by name, not on the raw
            // ordinal, so reordering the listener enum stays harmless.
            // Any position without a case leaves mapped null, and null is still passed to the
            // callback.
            switch (error) {
                case PHONE_NOT_SUPPORTED:
                    mapped = BBDeviceController.ActionKind.PHONE_NOT_SUPPORTED;
                    break;
                case INTERRUPTED:
                    mapped = BBDeviceController.ActionKind.INTERRUPTED;
                    break;
                default:
                    break;
            }
        }
        callback.notifyAction(mapped);
    }

    @Override
    public final void onAutoConfigProgressUpdate(double progress) {
        // Keep the reported progress moving forward (below 100) until the real value catches up
        if (progress < BBDeviceController.transactionAmount) {
            // Worked case: with transactionAmount at 40 and progress 30, the value becomes 41 and
            // 41 is reported. With transactionAmount at 99 it first becomes 100, is stepped back
            // to 99, and 99 is reported again, so this branch never reports 100.
            BBDeviceController.transactionAmount += 1;
            if (BBDeviceController.transactionAmount >= 100) {
                BBDeviceController.transactionAmount -= 1;
            }
            callback.notifyAmount(BBDeviceController.transactionAmount);
        }
        else {
            // A progress value at or above the stored amount is reported as is and
            // transactionAmount keeps its old value. With the stored value at 40, progress 50
            // reports 50, and a later progress of 30 resumes the one-step climb from 40 and
            // reports 41.
            callback.notifyAmount(progress);
        }
    }

    @Override
    public final void onBatchDataDetected() {
    }

    @Override
    public final void onBatteryLow(BatteryStatus batteryStatus) {
        // Only LOW and CRITICALLY_LOW have cases; a null status or any other constant makes
        // notifyBatteryLevel receive null.
        BBDeviceController.BatteryLevel mapped = null;
        if (batteryStatus != null) {
            switch (batteryStatus) {
                case LOW:
                    mapped = BBDeviceController.BatteryLevel.LOW;
                    break;
                case CRITICALLY_LOW:
                    mapped = BBDeviceController.BatteryLevel.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        callback.notifyBatteryLevel(mapped);
    }

    @Override
    public final void onDeviceHere(boolean devicePresent) {
        // The presence flag reaches notifyFlagState as is; unlike the plug event, it is not
        // recorded in any field here.
        callback.notifyFlagState(devicePresent);
    }

    @Override
    public final void onDevicePlugged() {
        devicePlugged = true;
    }

    @Override
    public final void onDeviceUnplugged() {
    }

    @Override
    public final void onError(Error errorState, String errorMessage) {
        // Each case maps to the same-named ErrorCode except the input group below; a null
        // errorState or an unmapped constant yields null, and errorMessage is still forwarded
        // alongside it.
        BBDeviceController.ErrorCode mapped = null;
        if (errorState != null) {
            switch (errorState) {
                case UNKNOWN:
                    mapped = BBDeviceController.ErrorCode.UNKNOWN;
                    break;
                case CMD_NOT_AVAILABLE:
                    mapped = BBDeviceController.ErrorCode.CMD_NOT_AVAILABLE;
                    break;
                case TIMEOUT:
                    mapped = BBDeviceController.ErrorCode.TIMEOUT;
                    break;
                case DEVICE_BUSY:
                    mapped = BBDeviceController.ErrorCode.DEVICE_BUSY;
                    break;
                // These five listener errors collapse into one code, so CASHBACK_NOT_SUPPORTED,
                // for example, arrives as INPUT_INVALID and only errorMessage can tell them apart.
                case INPUT_OUT_OF_RANGE:
                case INPUT_INVALID_FORMAT:
                case INPUT_ZERO_VALUES:
                case INPUT_INVALID:
                case CASHBACK_NOT_SUPPORTED:
                    mapped = BBDeviceController.ErrorCode.INPUT_INVALID;
                    break;
                case CRC_ERROR:
                    mapped = BBDeviceController.ErrorCode.CRC_ERROR;
                    break;
                case COMM_ERROR:
                    mapped = BBDeviceController.ErrorCode.COMM_ERROR;
                    break;
                case VOLUME_WARNING_NOT_ACCEPTED:
                    mapped = BBDeviceController.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
                    break;
                case FAIL_TO_START_AUDIO:
                    mapped = BBDeviceController.ErrorCode.FAIL_TO_START_AUDIO;
                    break;
                default:
                    break;
            }
        }
        callback.reportErrorCode(mapped, errorMessage);
    }

    @Override
    public final void onNoDeviceDetected() {
        // No device being detected surfaces as notifyReady, a call that carries no arguments.
        callback.notifyReady();
    }

    @Override
    public final void onOnlineProcessDataDetected() {
    }

    @Override
    public final void onPowerDown() {
    }

    @Override
    public final void onRequestAdviceProcess(String data) {
    }

    @Override
    public final void onRequestCheckServerConnectivity() {
        // Answered immediately with true through the static emvSwipeController, without consulting
        // callback. That static must already be set when the device raises this request, or the
        // call throws NullPointerException.
        BBDeviceController.emvSwipeController.sendServerConnectivity(true);
    }

    @Override
    public final void onRequestClearDisplay() {
        // A clear-display request reaches the application as notifyPinTimeout, with no arguments.
        callback.notifyPinTimeout();
    }

    @Override
    public final void onRequestDisplayText(DisplayText displayText) {
        BBDeviceController.DisplayMessage mapped = null;
        if (displayText != null) {
            // Every case maps to the DisplayMessage constant of the same name; a null displayText
            // or a constant without a case reaches notifyDisplayMessage as null.
            switch (displayText) {
                case AMOUNT:
                    mapped = BBDeviceController.DisplayMessage.AMOUNT;
                    break;
                case AMOUNT_OK_OR_NOT:
                    mapped = BBDeviceController.DisplayMessage.AMOUNT_OK_OR_NOT;
                    break;
                case APPROVED:
                    mapped = BBDeviceController.DisplayMessage.APPROVED;
                    break;
                case CALL_YOUR_BANK:
                    mapped = BBDeviceController.DisplayMessage.CALL_YOUR_BANK;
                    break;
                case CANCEL_OR_ENTER:
                    mapped = BBDeviceController.DisplayMessage.CANCEL_OR_ENTER;
                    break;
                case CARD_ERROR:
                    mapped = BBDeviceController.DisplayMessage.CARD_ERROR;
                    break;
                case DECLINED:
                    mapped = BBDeviceController.DisplayMessage.DECLINED;
                    break;
                case ENTER_AMOUNT:
                    mapped = BBDeviceController.DisplayMessage.ENTER_AMOUNT;
                    break;
                case ENTER_PIN:
                    mapped = BBDeviceController.DisplayMessage.ENTER_PIN;
                    break;
                case INCORRECT_PIN:
                    mapped = BBDeviceController.DisplayMessage.INCORRECT_PIN;
                    break;
                case INSERT_CARD:
                    mapped = BBDeviceController.DisplayMessage.INSERT_CARD;
                    break;
                case NOT_ACCEPTED:
                    mapped = BBDeviceController.DisplayMessage.NOT_ACCEPTED;
                    break;
                case PIN_OK:
                    mapped = BBDeviceController.DisplayMessage.PIN_OK;
                    break;
                case PLEASE_WAIT:
                    mapped = BBDeviceController.DisplayMessage.PLEASE_WAIT;
                    break;
                case PROCESSING_ERROR:
                    mapped = BBDeviceController.DisplayMessage.PROCESSING_ERROR;
                    break;
                case REMOVE_CARD:
                    mapped = BBDeviceController.DisplayMessage.REMOVE_CARD;
                    break;
                case USE_CHIP_READER:
                    mapped = BBDeviceController.DisplayMessage.USE_CHIP_READER;
                    break;
                case USE_MAG_STRIPE:
                    mapped = BBDeviceController.DisplayMessage.USE_MAG_STRIPE;
                    break;
                case TRY_AGAIN:
                    mapped = BBDeviceController.DisplayMessage.TRY_AGAIN;
                    break;
                case REFER_TO_YOUR_PAYMENT_DEVICE:
                    mapped = BBDeviceController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case TRANSACTION_TERMINATED:
                    mapped = BBDeviceController.DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case TRY_ANOTHER_INTERFACE:
                    mapped = BBDeviceController.DisplayMessage.TRY_ANOTHER_INTERFACE;
                    break;
                case ONLINE_REQUIRED:
                    mapped = BBDeviceController.DisplayMessage.ONLINE_REQUIRED;
                    break;
                case PROCESSING:
                    mapped = BBDeviceController.DisplayMessage.PROCESSING;
                    break;
                case WELCOME:
                    mapped = BBDeviceController.DisplayMessage.WELCOME;
                    break;
                case PRESENT_ONLY_ONE_CARD:
                    mapped = BBDeviceController.DisplayMessage.PRESENT_ONLY_ONE_CARD;
                    break;
                case CAPK_LOADING_FAILED:
                    mapped = BBDeviceController.DisplayMessage.CAPK_LOADING_FAILED;
                    break;
                case LAST_PIN_TRY:
                    mapped = BBDeviceController.DisplayMessage.LAST_PIN_TRY;
                    break;
                case INSERT_OR_TAP_CARD:
                    mapped = BBDeviceController.DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case SELECT_ACCOUNT:
                    mapped = BBDeviceController.DisplayMessage.SELECT_ACCOUNT;
                    break;
                case APPROVED_PLEASE_SIGN:
                    mapped = BBDeviceController.DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case TAP_CARD_AGAIN:
                    mapped = BBDeviceController.DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case AUTHORISING:
                    mapped = BBDeviceController.DisplayMessage.AUTHORISING;
                    break;
                case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
                    mapped = BBDeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
                    break;
                case INSERT_OR_SWIPE_CARD:
                    mapped = BBDeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case MULTIPLE_CARDS_DETECTED:
                    mapped = BBDeviceController.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                default:
                    break;
            }
        }
        callback.notifyDisplayMessage(mapped);
    }

    @Override
    public final void onRequestFinalConfirm() {
        // The final-confirm request surfaces as notifyFirmwareUpdated; this handler sends no reply
        // to the device itself.
        callback.notifyFirmwareUpdated();
    }

    @Override
    public final void onRequestOnlineProcess(String tlv) {
        // The online-process TLV string is passed to notifyMessage without parsing.
        callback.notifyMessage(tlv);
    }

    @Override
    public final void onRequestPinEntry() {
        // Every PIN-entry request is reported with InputSource.PHONE; nothing in the event selects
        // another source.
        callback.notifyInputSource(BBDeviceController.InputSource.PHONE);
    }

    @Override
    public final void onRequestReferProcess(String message) {
        // Every referral is answered as declined on the spot. The message text is ignored and the
        // application never sees the request.
        BBDeviceController.emvSwipeController.sendReferProcessResult(ReferralResult.DECLINED);
    }

    @Override
    public final void onRequestSelectApplication(ArrayList appList) {
        // The device's application list is forwarded as the same raw ArrayList together with a
        // fixed false flag.
        callback.notifyListWithFlag(appList, false);
    }

    @Override
    public final void onRequestSetAmount() {
        // A set-amount request surfaces as notifyKeyPressed, with no arguments.
        callback.notifyKeyPressed();
    }

    @Override
    public final void onRequestTerminalTime() {
        // A terminal-time request surfaces as notifyAmountRequested, with no arguments.
        callback.notifyAmountRequested();
    }

    @Override
    public final void onRequestVerifyID(String request) {
        callback.notifyDataString(request);
    }

    @Override
    public final void onReturnApduResult(boolean isSuccess, String apduResult, int apduLength) {
        // Packs the result under the keys "apdu" and "apduLength", the length turned into a
        // string, so an apduLength of 12 is stored as "12". Hashtable rejects null values, so a
        // null apduResult throws NullPointerException before notifyFlagAndTable runs.
        Hashtable table = new Hashtable<>();
        table.put("apdu", apduResult);
        table.put("apduLength", String.valueOf(apduLength));
        callback.notifyFlagAndTable(isSuccess, table);
    }

    @Override
    public final void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResult) {
        // Same table layout as onReturnApduResult but with only the "apdu" key, since no length is
        // supplied; a null apduResult throws here as well.
        Hashtable table = new Hashtable<>();
        table.put("apdu", apduResult);
        callback.notifyFlagAndTable(isSuccess, table);
    }

    @Override
    public final void onReturnBatchData(String tlv) {
        // The batch-data TLV is delivered through notifyCardNumber unchanged.
        callback.notifyCardNumber(tlv);
    }

    @Override
    public final void onReturnCAPKDetail(CAPK capk) {
        // The device CAPK is converted to a record by EnumMapper.toCapkRecord before reaching
        // notifyEmvEvent.
        callback.notifyEmvEvent(EnumMapper.toCapkRecord(capk));
    }

    @Override
    public final void onReturnCAPKList(List capkList) {
        // Builds a new list in the device's order, converting each entry with the same
        // EnumMapper.toCapkRecord as the single-CAPK event. An empty input yields an empty list, a
        // null list throws NullPointerException, and an element that is not a CAPK throws
        // ClassCastException at the cast.
        List capkRecords = new ArrayList<>();
        for (int i=0; i<capkList.size(); ++i) {
            capkRecords.add(EnumMapper.toCapkRecord((CAPK) capkList.get(i)));
        }
        callback.notifyDataList(capkRecords);
    }

    @Override
    public final void onReturnCAPKLocation(String tlv) {
        // The CAPK location TLV is delivered through notifyPinData unchanged.
        callback.notifyPinData(tlv);
    }

    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        // The cancel result is reported through notifyConnected with the same success flag.
        callback.notifyConnected(isSuccess);
    }

    @Override
    public final void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable decodeData) {
        BBDeviceController.CardCheckResult mapped = null;
        if (checkCardResult != null) {
            // NONE becomes NO_CARD, and TRACK2_ONLY and MCR both become MCR, so a listener cannot
            // tell those two apart. A null or unmapped result is forwarded as null, and the
            // decodeData reference is passed alongside in every case.
            switch (checkCardResult) {
                case NONE:
                    mapped = BBDeviceController.CardCheckResult.NO_CARD;
                    break;
                case ICC:
                    mapped = BBDeviceController.CardCheckResult.ICC;
                    break;
                case NOT_ICC:
                    mapped = BBDeviceController.CardCheckResult.NOT_ICC;
                    break;
                case BAD_SWIPE:
                    mapped = BBDeviceController.CardCheckResult.BAD_SWIPE;
                    break;
                case MCR:
                    mapped = BBDeviceController.CardCheckResult.MCR;
                    break;
                case MAG_HEAD_FAIL:
                    mapped = BBDeviceController.CardCheckResult.MAG_HEAD_FAIL;
                    break;
                case TRACK2_ONLY:
                    mapped = BBDeviceController.CardCheckResult.MCR;
                    break;
                case USE_ICC_CARD:
                    mapped = BBDeviceController.CardCheckResult.USE_ICC_CARD;
                    break;
                case TAP_CARD_DETECTED:
                    mapped = BBDeviceController.CardCheckResult.TAP_CARD_DETECTED;
                    break;
                default:
                    break;
            }
        }
        callback.notifyCardCheck(mapped, decodeData);
    }

    @Override
    public final void onReturnDeviceInfo(Hashtable deviceInfo) {
        // The device-info table is handed on as the same reference, without copying or filtering
        // keys.
        callback.notifyResultTable(deviceInfo);
    }

    @Override
    public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
        callback.notifyFlagString(isSuccess, tlv);
    }

    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        // Card data arrives as the success flag plus the raw TLV string, with no decoding here.
        callback.notifyFlagTextResult(isSuccess, tlv);
    }

    @Override
    public final void onReturnEmvCardNumber(String cardNumber) {
        callback.notifyTextResult(cardNumber);
    }

    @Override
    public final void onReturnEmvLoadLog(String[] logTags) {
    }

    @Override
    public final void onReturnEmvReport(String emvReport) {
        // The EMV report string is forwarded through notifyTextOnly unchanged.
        callback.notifyTextOnly(emvReport);
    }

    @Override
    public final void onReturnEmvReportList(Hashtable emvReportList) {
        callback.notifyTableOnly(emvReportList);
    }

    @Override
    public final void onReturnEmvTransactionLog(String[] logTags) {
    }

    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable encryptedData) {
        // The encrypted-data table and its success flag go to notifyProcessFlagTable as received.
        callback.notifyProcessFlagTable(isSuccess, encryptedData);
    }

    @Override
    public final void onReturnEncryptPinResult(Hashtable info) {
        callback.notifyProcessTable(info);
    }

    @Override
    public final void onReturnKsn(Hashtable ksn) {
        // The KSN table is handed on as the same reference.
        callback.notifyTableResult(ksn);
    }

    @Override
    public final void onReturnNfcDataResult(NfcDataExchangeStatus status, String tlv, int length) {
    }

    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess) {
        // The ICC power-off result is reported through notifyReleaseFlag.
        callback.notifyReleaseFlag(isSuccess);
    }

    @Override
    public final void onReturnPowerOffNfcResult(boolean isSuccess) {
    }

    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        // Stores ksn, atr and atrLength as strings, so an atrLength of 20 becomes "20". A null ksn
        // or atr makes Hashtable.put throw NullPointerException, and notifyApplyFlagTable is then
        // not called.
        Hashtable table = new Hashtable<>();
        table.put("ksn", ksn);
        table.put("atr", atr);
        table.put("atrLength", String.valueOf(atrLength));
        callback.notifyApplyFlagTable(isSuccess, table);
    }

    @Override
    public final void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength) {
    }

    @Override
    public final void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String data) {
        // The status goes through EnumMapper.toTerminalSettingResult and the setting data is
        // passed beside it unchanged.
        callback.notifyTerminalSetting(EnumMapper.toTerminalSettingResult(status), data);
    }

    @Override
    public final void onReturnReversalData(String tlv) {
        // The reversal TLV is delivered through notifyString unchanged.
        callback.notifyString(tlv);
    }

    @Override
    public final void onReturnStartEmvResult(StartEmvResult result, String atr) {
    }

    @Override
    public final void onReturnTransactionLog(String tlv) {
    }

    @Override
    public final void onReturnTransactionResult(TransactionResult transactionResult) {
        callback.notifyTransactionResult(EnumMapper.toTransactionResult(transactionResult));
    }

    @Override
    public final void onReturnTransactionResult(TransactionResult transactionResult, Hashtable decodeData) {
        // decodeData is not forwarded, so this overload produces the same notification as the
        // single-argument version.
        callback.notifyTransactionResult(EnumMapper.toTransactionResult(transactionResult));
    }

    @Override
    public final void onReturnUpdateCAPKResult(boolean isSuccess) {
        // The CAPK update result is reported through notifyStopFlag.
        callback.notifyStopFlag(isSuccess);
    }

    @Override
    public final void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
        // Uses the same converter as the read handler, so read and update results share one result
        // type.
        callback.notifyTerminalSettingResult(EnumMapper.toTerminalSettingResult(status));
    }

    @Override
    public final void onReturnViposBatchExchangeApduResult(Hashtable results) {
        // The batch APDU result table is forwarded as the same reference.
        callback.notifyProcessedTable(results);
    }

    @Override
    public final void onReturnViposExchangeApduResult(String tlv) {
        // The single APDU exchange result is forwarded through notifyTextMessage as a plain TLV
        // string.
        callback.notifyTextMessage(tlv);
    }

    @Override
    public final void onReversalDataDetected() {
    }

    @Override
    public final void onWaitingForCard(CheckCardMode checkCardMode) {
        BBDeviceController.CardInputMode mapped = null;
        if (checkCardMode != null) {
            // Only four card modes are mapped; any other mode, or a null mode, reaches
            // notifyInputMode as null.
            switch (checkCardMode) {
                case SWIPE:
                    mapped = BBDeviceController.CardInputMode.SWIPE;
                    break;
                case INSERT:
                    mapped = BBDeviceController.CardInputMode.INSERT;
                    break;
                case TAP:
                    mapped = BBDeviceController.CardInputMode.TAP;
                    break;
                case SWIPE_OR_INSERT:
                    mapped = BBDeviceController.CardInputMode.SWIPE_OR_INSERT;
                    break;
                default:
                    break;
            }
        }
        callback.notifyInputMode(mapped);
    }

    @Override
    public final void onUsbConnected() {
    }

    @Override
    public final void onUsbDisconnected() {
    }

}
