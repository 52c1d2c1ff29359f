/*
 * Adapts the reader layer's ReaderHandler callbacks to one WisePadController: each event that
 * reaches this class is passed on through the controller's matching method. Plain values and
 * tables go through as they arrive. Most enum-typed events are switched case by case onto the
 * controller's own enums, and a value with no case produces no call at all. Several callbacks have
 * empty bodies, so those events stop here. The USB disconnection and three USB errors first reset
 * static WisePadController state in a fixed order and only then notify the controller. CAPK
 * records and tag statuses are converted with TlvUtils, and Bluetooth connects report
 * BluetoothConnection.lastDevice.
 */
package com.bbpos.bluetooth;

import com.bbpos.command.CapkRecord;
import com.bbpos.command.ReaderController.ActionKind;
import com.bbpos.command.ReaderController.BatteryStatus;
import com.bbpos.command.ReaderController.CardCheckResult;
import com.bbpos.command.ReaderController.CardInputMode;
import com.bbpos.command.ReaderController.DisplayPrompt;
import com.bbpos.command.ReaderController.InputSource;
import com.bbpos.command.ReaderController.ParamKind;
import com.bbpos.command.ReaderController.PinEntryStatus;
import com.bbpos.command.ReaderController.PrinterStatus;
import com.bbpos.command.ReaderController.ReaderError;
import com.bbpos.command.ReaderController.ReaderHandler;
import com.bbpos.command.ReaderController.TerminalSettingResult;
import com.bbpos.command.ReaderController.TransactionOutcome;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Implements ReaderHandler and forwards each reader event to a WisePadController,
 * converting the reader's enum values to the controller's ones.
 */
final class ReaderEventForwarder implements ReaderHandler{

    /**
     * The only target of every forwarded event. It is assigned only by the constructor, and each
     * forwarding method calls it directly without checking it first.
     */
    private WisePadController handler;


    /**
     * Stores the controller and nothing else, so the forwarder keeps no per-event state between
     * callbacks.
     */
    protected ReaderEventForwarder(WisePadController listener) {
        this.handler = listener;
    }

    /**
     * Not passed on, so the controller gets no callback for an interruption.
     */
    @Override
    public final void onInterrupted() {
    }

    @Override
    public final void onBtV2Connected() {
        // The device is read from the static BluetoothConnection.lastDevice when the callback
        // runs. The controller therefore receives whatever device that field holds at that moment,
        // because the reader passes none.
        handler.onBtV2Connected(BluetoothConnection.lastDevice);
    }

    @Override
    public final void onBtV2Disconnected() {
        // Unlike the USB disconnection below, no static controller state is reset here; only the
        // notification is forwarded.
        handler.onBtV2Disconnected();
    }

    @Override
    public final void onBtV4Connected() {
        // Uses the same static lastDevice lookup as the version 2 connect.
        handler.onBtV4Connected(BluetoothConnection.lastDevice);
    }

    /**
     * The version 4 disconnection is not forwarded, so the controller hears about version 4
     * connects but not disconnects.
     */
    @Override
    public final void onBtV4Disconnected() {
    }

    @Override
    public final void onSerialConnected() {
        // Serial and USB connect events carry no device and go through unchanged.
        handler.onSerialConnected();
    }

    @Override
    public final void onSerialDisconnected() {
        handler.onSerialDisconnected();
    }

    @Override
    public final void onUsbConnected() {
        handler.onUsbConnected();
    }

    /**
     * Resets the controller's connection state before reporting the USB disconnection.
     */
    @Override
    public final void onUsbDisconnected() {
        // The first of four resets, all made before the listener is told. Because these are static
        // fields and methods, the reset applies to WisePadController as a class and not only to
        // this.handler.
        WisePadController.sessionActive = false;

        // Drops the stored supportedTags table, so nothing read from the disconnected reader
        // remains in it afterwards.
        WisePadController.supportedTags = null;

        // The connection mode is set to NONE before the device is closed, and both happen before
        // the callback.
        WisePadController.setConnectionMode(WisePadController.ConnectionType.NONE);

        WisePadController.closeActiveDevice();

        // The notification comes last, so a listener that checks sessionActive or the connection
        // mode inside the callback already sees the disconnected state.
        handler.onUsbDisconnected();
    }

    @Override
    public final void onCardInputMode(CardInputMode cardInputMode) {
        // Each listed mode maps to the CardEntryMode of the same name and is delivered through the
        // controller's onReturnCapkDetail. A mode without a case makes no call, and a null
        // argument throws NullPointerException at the switch.
        switch (cardInputMode) {
            case SWIPE:
                handler.onReturnCapkDetail(WisePadController.CardEntryMode.SWIPE);
                break;
            case INSERT:
                handler.onReturnCapkDetail(WisePadController.CardEntryMode.INSERT);
                break;
            case TAP:
                handler.onReturnCapkDetail(WisePadController.CardEntryMode.TAP);
                break;
            case SWIPE_OR_INSERT:
                handler.onReturnCapkDetail(WisePadController.CardEntryMode.SWIPE_OR_INSERT);
                break;
        }
    }

    @Override
    public final void onWaitingReprintOrPrintNext() {
        // Passed through with no arguments; the controller decides whether to reprint or move on.
        handler.onWaitingReprintOrPrintNext();
    }

    /**
     * This event is not forwarded, and neither are the two that follow (transaction denied, PIN
     * entry fail). The controller learns those outcomes only through other callbacks.
     */
    @Override
    public final void onPinTryLimitExceeded() {
    }

    @Override
    public final void onTransactionDenied() {
    }

    @Override
    public final void onPinEntryFail() {
    }

    @Override
    public final void onRequestClearDisplay() {
        handler.onRequestClearDisplay();
    }

    /**
     * @param i current index
     */
    @Override
    public final void onRequestDisplayAsterisk(int i) {
        // The index is passed on unchanged; no range check is made here.
        handler.onRequestDisplayAsterisk(i);
    }

    /**
     * Forwards the prompt to display; ENTER_PIN is reported as a keypad PIN entry request,
     * AMOUNT and ENTER_AMOUNT are not forwarded.
     *
     * @param displayMessage DisplayPrompt enum
     */
    @Override
    public final void onRequestDisplayText(DisplayPrompt displayMessage) {
        // Apart from the three cases named in the method comment, each prompt maps to the
        // DisplayMessage of the same name. For example, DECLINED becomes DisplayMessage.DECLINED.
        // A prompt with no case produces no call.
        switch (displayMessage) {
            case AMOUNT_OK_OR_NOT:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.AMOUNT_OK_OR_NOT);
                break;
            case APPROVED:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.APPROVED);
                break;
            case CALL_YOUR_BANK:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.CALL_YOUR_BANK);
                break;
            case CANCEL_OR_ENTER:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.CANCEL_OR_ENTER);
                break;
            case CARD_ERROR:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.CARD_ERROR);
                break;
            case DECLINED:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.DECLINED);
                break;
            case ENTER_AMOUNT:
                break;
            case ENTER_PIN:
                // The input method is fixed to KEYPAD here. This is the same call that
                // onRequestPinEntry makes for InputSource.KEYPAD, so the controller cannot tell
                // the two routes apart.
                handler.onRequestPinEntry(WisePadController.InputMethod.KEYPAD);
                break;
            case INCORRECT_PIN:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.INCORRECT_PIN);
                break;
            case INSERT_CARD:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.INSERT_CARD);
                break;
            case NOT_ACCEPTED:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.NOT_ACCEPTED);
                break;
            case PIN_OK:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.PIN_OK);
                break;
            case PLEASE_WAIT:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.PLEASE_WAIT);
                break;
            case PROCESSING_ERROR:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.PROCESSING_ERROR);
                break;
            case REMOVE_CARD:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.REMOVE_CARD);
                break;
            case USE_CHIP_READER:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.USE_CHIP_READER);
                break;
            case USE_MAG_STRIPE:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.USE_MAG_STRIPE);
                break;
            case TRY_AGAIN:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.TRY_AGAIN);
                break;
            case REFER_TO_YOUR_PAYMENT_DEVICE:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE);
                break;
            case TRANSACTION_TERMINATED:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.TRANSACTION_TERMINATED);
                break;
            case TRY_ANOTHER_INTERFACE:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.TRY_ANOTHER_INTERFACE);
                break;
            case ONLINE_REQUIRED:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.ONLINE_REQUIRED);
                break;
            case PROCESSING:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.PROCESSING);
                break;
            case WELCOME:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.WELCOME);
                break;
            case PRESENT_ONLY_ONE_CARD:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.PRESENT_ONLY_ONE_CARD);
                break;
            case CAPK_LOADING_FAILED:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.CAPK_LOADING_FAILED);
                break;
            case LAST_PIN_TRY:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.LAST_PIN_TRY);
                break;
            case INSERT_OR_TAP_CARD:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.INSERT_OR_TAP_CARD);
                break;
            case SELECT_ACCOUNT:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.SELECT_ACCOUNT);
                break;
            case APPROVED_PLEASE_SIGN:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.APPROVED_PLEASE_SIGN);
                break;
            case TAP_CARD_AGAIN:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.TAP_CARD_AGAIN);
                break;
            case AUTHORISING:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.AUTHORISING);
                break;
            case INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD);
                break;
            case INSERT_OR_SWIPE_CARD:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.INSERT_OR_SWIPE_CARD);
                break;
            case MULTIPLE_CARDS_DETECTED:
                handler.onRequestDisplayText(WisePadController.DisplayMessage.MULTIPLE_CARDS_DETECTED);
                break;
            case AMOUNT:
                break;
        }

    }

    @Override
    public final void onRequestFinalConfirm() {
        handler.onRequestFinalConfirm();
    }

    @Override
    public final void onRequestIsServerConnected() {
        handler.onRequestIsServerConnected();
    }

    /**
     * @param tlv EMV tags data.
     */
    @Override
    public final void onRequestOnlineProcess(String tlv) {
        // The TLV string goes through as received; parsing is left to the controller.
        handler.onRequestOnlineProcess(tlv);

    }


    /**
     * @param inputSource InputSource enum
     */
    @Override
    public final void onRequestPinEntry(InputSource inputSource) {
        // Only KEYPAD and PHONE have cases; any other source value produces no PIN request.
        switch (inputSource) {
            case KEYPAD:
                handler.onRequestPinEntry(WisePadController.InputMethod.KEYPAD);
                break;
            case PHONE:
                handler.onRequestPinEntry(WisePadController.InputMethod.PHONE);
                break;
        }
    }

    /**
     * @param index   current index
     * @param isReprint {@code true} is re-print, otherwise is not re-print.
     */
    @Override
    public final void onRequestPrintData(int index, boolean isReprint) {
        // Both values are forwarded as they arrive, so index numbering is whatever the reader
        // uses.
        handler.onRequestPrintData(index, isReprint);

    }

    @Override
    public final void onRequestSelectApplication(List appList) {
        // The cast requires the reader to supply an ArrayList. Any other List implementation
        // throws ClassCastException here before the controller is called.
        handler.onRequestSelectApplication((ArrayList) appList);

    }

    @Override
    public final void onRequestSetAmount() {

        handler.onRequestSetAmount();
    }

    @Override
    public final void onRequestTerminalTime() {
        handler.onRequestTerminalTime();

    }


    /**
     * Forwards the transaction result with an empty table; NOT_ACCEPTED and
     * SELECT_APP_FAIL are not forwarded.
     *
     * @param transactionResult TransactionOutcome enum
     */
    @Override
    public final void onReturnTransactionResult(TransactionOutcome transactionResult) {
        switch (transactionResult) {
            case APPROVED:
                // A new empty Hashtable is created for each call, so no result data travels with
                // the outcome, and one call's table is never shared with the next.
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.APPROVED, new Hashtable());
                break;
            case TERMINATED:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.TERMINATED, new Hashtable());
                break;
            case DECLINED:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.DECLINED, new Hashtable());
                break;
            case CANCEL:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.CANCEL, new Hashtable());
                break;
            case CAPK_FAIL:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.CAPK_FAIL, new Hashtable());
                break;
            case NOT_ICC:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.NOT_ICC, new Hashtable());
                break;
            case SELECT_APP_FAIL:
                break;
            case DEVICE_ERROR:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.DEVICE_ERROR, new Hashtable());
                break;
            case CARD_NOT_SUPPORTED:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.CARD_NOT_SUPPORTED, new Hashtable());
                break;
            case MISSING_MANDATORY_DATA:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.MISSING_MANDATORY_DATA, new Hashtable());
                break;
            case INVALID_ICC_DATA:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.INVALID_ICC_DATA, new Hashtable());
                break;
            case CONDITION_NOT_SATISFIED:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.CONDITION_NOT_SATISFIED, new Hashtable());
                break;
            case CARD_BLOCKED:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.CARD_BLOCKED, new Hashtable());
                break;
            case APPLICATION_BLOCKED:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.APPLICATION_BLOCKED, new Hashtable());
                break;
            case ICC_CARD_REMOVED:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.ICC_CARD_REMOVED, new Hashtable());
                break;
            case NO_EMV_APPS:
                this.handler.onReturnTransactionResult(WisePadController.TransactionResult.NO_EMV_APPS, new Hashtable());
                break;
            case NOT_ACCEPTED:
                break;
        }
    }

    /**
     * @param pinType PIN type
     */
    @Override
    public final void onRequestVerifyId(String pinType) {
        // The PIN type string is passed on unchanged.
        handler.onRequestVerifyId(pinType);
    }

    @Override
    public final void onReturnAmount(Hashtable resultMap) {
        // Amount and amount-confirm results go through untouched.
        handler.onReturnAmount(resultMap);
    }

    @Override
    public final void onReturnAmountConfirmResult(boolean isSuccess) {
        handler.onReturnAmountConfirmResult(isSuccess);
    }

    /**
     * Forwards the APDU response; without a result table an empty APDU of length 0 is
     * reported, and an unparsable "apduLength" falls back to the APDU string length.
     */
    @Override
    public final void onReturnApduResult(boolean isSuccess, Hashtable resultMap) {
        // A missing result table is reported as success or failure with an empty APDU and length
        // 0, rather than as an error.
        if (resultMap == null) {
            this.handler.onReturnApduResult(isSuccess, "", 0);
        } else {
            // A table without an "apdu" entry is treated like an empty APDU, so the length
            // fallback below starts at 0.
            String apdu = (String) resultMap.get("apdu");
            if (apdu == null) {
                apdu = "";
            }
            // The default length is the character count of the string. For example, "9000" gives 4
            // if no usable "apduLength" follows.
            int apduLength = apdu.length();
            try {
                // A parsable "apduLength" always wins over the string length: "apdu" of "9000"
                // with "apduLength" of "2" reports 2. A missing entry makes parseInt throw
                // NumberFormatException and a non-String value throws ClassCastException. Both are
                // caught below, so the string length is kept.
                apduLength = Integer.parseInt((String) resultMap.get("apduLength"));
            } catch (Exception e) {

            }
            this.handler.onReturnApduResult(isSuccess, apdu, apduLength);
        }
    }

    /**
     * @param batchData batch transaction records.
     */
    @Override
    public final void onReturnBatchData(String batchData) {
        // Batch records are forwarded as one string, unsplit.
        handler.onReturnBatchData(batchData);
    }

    /**
     * @param isSuccess {@code true} is success, otherwise {@code false}.
     */
    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        // The cancel result is passed through as the boolean received.
        handler.onReturnCancelCheckCardResult(isSuccess);
    }

    /**
     * @param capkR CapkRecord
     */
    @Override
    public final void onReturnCapkDetail(CapkRecord capkR) {

        // A single record is converted by TlvUtils.convertTlvRecord and then delivered through the
        // controller's onCardData callback.
        handler.onCardData(TlvUtils.convertTlvRecord(capkR));
    }

    /**
     * @param list CapkRecord list
     */
    @Override
    public final void onReturnCapkList(List list) {
        // Builds a new list with one converted entry per record, in the same index order. An empty
        // input yields an empty list that is still forwarded, and a null list throws at size().
        List capks = new ArrayList<>();
        for (int i = 0;i<list.size();i++)
        {
            // Each element must be a CapkRecord, or the cast throws ClassCastException and nothing
            // is forwarded.
            capks.add(TlvUtils.convertTlvRecord((CapkRecord) list.get(i)));
        }
        handler.onReturnCapkList(capks);
    }

    @Override
    public final void onReturnCapkLocation(String result) {

        // The location result string is passed on unchanged.
        handler.onReturnCapkLocation(result);
    }

    /**
     * @param cardStatus   CardCheckResult enum
     */
    @Override
    public final void onReturnCheckCardResult(CardCheckResult cardStatus, Hashtable resultMap) {
        // NO_CARD is the one case renamed, to CardReadResult.NONE; the rest keep their names. Any
        // other value reaches the default and returns without calling the controller.
        WisePadController.CardReadResult status;
        switch (cardStatus) {
            case NO_CARD:
                status = WisePadController.CardReadResult.NONE;
                break;
            case ICC:
                status = WisePadController.CardReadResult.ICC;
                break;
            case NOT_ICC:
                status = WisePadController.CardReadResult.NOT_ICC;
                break;
            case BAD_SWIPE:
                status = WisePadController.CardReadResult.BAD_SWIPE;
                break;
            case MCR:
                status = WisePadController.CardReadResult.MCR;
                break;
            case MAG_HEAD_FAIL:
                status = WisePadController.CardReadResult.MAG_HEAD_FAIL;
                break;
            case TAP_CARD_DETECTED:
                status = WisePadController.CardReadResult.TAP_CARD_DETECTED;
                break;
            case USE_ICC_CARD:
                status = WisePadController.CardReadResult.USE_ICC_CARD;
                break;
            case KEY_ERROR:
                status = WisePadController.CardReadResult.KEY_ERROR;
                break;
            default:
                return;
        }
        // The result table is forwarded as received, without being copied or inspected.
        handler.onReturnCheckCardResultData(status, resultMap);
    }

    @Override
    public final void onReturnDeviceInfo(Hashtable randomNumber) {
        // The device info table goes through unchanged whatever its contents.
        handler.onReturnDeviceInfo(randomNumber);
    }

    @Override
    public final void onReturnDisableInputAmountResult(boolean isSuccess) {
        handler.onReturnDisableInputAmountResult(isSuccess);
    }

    /**
     * The void result is not forwarded; the controller receives neither the flag nor the value.
     */
    @Override
    public final void onReturnVoidResult(boolean isSuccess, String value) {
    }

    /**
     * @param isSuccess {@code true} means getting card balance successfully
     * @param balance EMV card balance
     */
    @Override
    public final void onReturnEmvCardBalance(boolean isSuccess, String balance) {
        // The balance string is forwarded with its success flag, and no formatting is done here.
        handler.onReturnEmvCardBalance(isSuccess, balance);
    }

    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String data) {
        handler.onReturnEmvCardDataResult(isSuccess, data);
    }

    /**
     * @param cardNumber EMV card number
     */
    @Override
    public final void onReturnEmvCardNumber(String cardNumber) {
        handler.onReturnEmvCardNumber(cardNumber);
    }

    @Override
    public final void onReturnEmvLoadLog(String[] logs) {
        // Log arrays, reports and the report table below are all handed to the controller as
        // received.
        handler.onReturnEmvLoadLog(logs);
    }

    @Override
    public final void onReturnEmvReport(String report) {
        handler.onReturnEmvReport(report);
    }

    @Override
    public final void onReturnEmvReportList(Hashtable value) {
        handler.onReturnEmvReportList(value);
    }

    @Override
    public final void onReturnEmvTransactionLog(String[] logs) {
        handler.onReturnEmvTransactionLog(logs);
    }

    /**
     * PAN confirmation requests are not forwarded.
     */
    @Override
    public final void onRequestPanConfirm() {
    }

    /**
     * @param result {@code true} is success, otherwise {@code false}.
     */
    @Override
    public final void onReturnEnableInputAmountResult(boolean result) {
        // The enable-amount result is forwarded as the boolean received.
        handler.onReturnEnableInputAmountResult(result);
    }

    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable resultMap) {
        // Encryption, PIN and master-key result tables are passed through unchanged.
        handler.onReturnEncryptDataResult(isSuccess, resultMap);
    }

    @Override
    public final void onReturnEncryptPinResult(Hashtable tags) {
        handler.onReturnEncryptPinResult(tags);
    }

    @Override
    public final void onReturnInjectMasterKeyResult(boolean result, Hashtable resultMap) {
        handler.onReturnInjectMasterKeyResult(result, resultMap);
    }

    /**
     * Session key injection results are not forwarded.
     */
    @Override
    public final void onReturnInjectSessionKeyResult(Hashtable result) {
    }

    /**
     * @param magStatus  CardCheckResult enum
     * @param cardNumber Card number.
     */
    @Override
    public final void onReturnMagStripeCardNumber(CardCheckResult magStatus, String cardNumber) {
        // Covers only six statuses. TAP_CARD_DETECTED, USE_ICC_CARD and KEY_ERROR, which
        // onReturnCheckCardResult does map, fall to the default here and produce no callback.
        WisePadController.CardReadResult status;
        switch (magStatus) {
            case NO_CARD:
                status = WisePadController.CardReadResult.NONE;
                break;
            case ICC:
                status = WisePadController.CardReadResult.ICC;
                break;
            case NOT_ICC:
                status = WisePadController.CardReadResult.NOT_ICC;
                break;
            case BAD_SWIPE:
                status = WisePadController.CardReadResult.BAD_SWIPE;
                break;
            case MCR:
                status = WisePadController.CardReadResult.MCR;
                break;
            case MAG_HEAD_FAIL:
                status = WisePadController.CardReadResult.MAG_HEAD_FAIL;
                break;
            default:
                return;
        }
        handler.onReturnMagStripeCardNumber(status, cardNumber);
    }

    /**
     * @param paramKind ParamKind enum
     * @param number    entered number
     */
    @Override
    public final void onReturnPhoneNumber(ParamKind paramKind, String number) {
        // Maps the ParamKind onto the controller's AmountEntryResult of the same name, with the
        // entered number passed alongside. An unlisted kind returns without a call.
        WisePadController.AmountEntryResult result;
        switch (paramKind) {
            case ENTERED:
                result = WisePadController.AmountEntryResult.ENTERED;
                break;
            case TIMEOUT:
                result = WisePadController.AmountEntryResult.TIMEOUT;
                break;
            case CANCEL:
                result = WisePadController.AmountEntryResult.CANCEL;
                break;
            case WRONG_LENGTH:
                result = WisePadController.AmountEntryResult.WRONG_LENGTH;
                break;
            case BYPASS:
                result = WisePadController.AmountEntryResult.BYPASS;
                break;
            default:
                return;
        }
        handler.onReturnPhoneNumber(result, number);
    }

    @Override
    public final void onReturnPinEntryResult(PinEntryStatus pinEntryResult, Hashtable ksn) {
        // Each listed status keeps its name in PinEntryResult, and the ksn table is forwarded
        // unchanged. Any other status returns before the controller is called.
        WisePadController.PinEntryResult result;
        switch (pinEntryResult) {
            case ENTERED:
                result = WisePadController.PinEntryResult.ENTERED;
                break;
            case BYPASS:
                result = WisePadController.PinEntryResult.BYPASS;
                break;
            case CANCEL:
                result = WisePadController.PinEntryResult.CANCEL;
                break;
            case TIMEOUT:
                result = WisePadController.PinEntryResult.TIMEOUT;
                break;
            case KEY_ERROR:
                result = WisePadController.PinEntryResult.KEY_ERROR;
                break;
            case WRONG_PIN_LENGTH:
                result = WisePadController.PinEntryResult.WRONG_PIN_LENGTH;
                break;
            case INCORRECT_PIN:
                result = WisePadController.PinEntryResult.INCORRECT_PIN;
                break;
            default:
                return;
        }
        handler.onReturnPinEntryResult(result, ksn);
    }

    @Override
    public final void onReturnPowerOffIccResult(boolean b) {
        // The power-off result is forwarded as the boolean received.
        handler.onReturnPowerOffIccResult(b);
    }

    /**
     * Reports the IC card power on result.
     *
     * @param b {@code true} is success, otherwise {@code false}
     * @param hashtable IC card's info with "atr", "atrLength" and "ksn".
     */
    @Override
    public final void onReturnPowerOnIccResult(boolean b, Hashtable hashtable) {
        // The table must be non-null; its "atr" entry may be absent, in which case null is
        // forwarded.
        String atrString = (String) hashtable.get("atr");
        // Unlike the APDU length, this parse is not guarded. "atrLength" must hold a decimal
        // string, for example "20" giving 20; a missing or malformed entry throws
        // NumberFormatException to the caller.
        int atrLen = Integer.parseInt((String) hashtable.get("atrLength"));
        String ksn = (String) hashtable.get("ksn");
        // The controller takes the ksn before the ATR, so the argument order differs from the
        // order in which the entries are read.
        handler.onReturnPowerOnIccResult(b, ksn, atrString, atrLen);
    }

    /**
     * @param printerStatus PrinterStatus enum
     */
    @Override
    public final void onReturnPrintResult(PrinterStatus printerStatus) {
        // Each listed status maps to the PrintResult of the same name; an unlisted status produces
        // no print callback.
        switch (printerStatus) {
            case SUCCESS:
                handler.onReturnPrintResult(WisePadController.PrintResult.SUCCESS);
                break;
            case NO_PAPER:
                handler.onReturnPrintResult(WisePadController.PrintResult.NO_PAPER);
                break;
            case WRONG_CMD:
                handler.onReturnPrintResult(WisePadController.PrintResult.WRONG_CMD);
                break;
            case OVERHEAT:
                handler.onReturnPrintResult(WisePadController.PrintResult.OVERHEAT);
                break;
            case PRINTER_ERROR:
                handler.onReturnPrintResult(WisePadController.PrintResult.PRINTER_ERROR);
                break;
        }
    }

    @Override
    public final void onReturnReadTerminalSettingResult(TerminalSettingResult status, String value) {
        // Only the status is converted, by TlvUtils.convertTagStatus; the setting value goes
        // through untouched.
        handler.onReturnReadTerminalSettingResult(TlvUtils.convertTagStatus(status), value);
    }

    @Override
    public final void onReturnReversalData(String tags) {

        // Reversal tags are forwarded as one string.
        handler.onReturnReversalData(tags);
    }

    @Override
    public final void onReturnUpdateResult(boolean isSuccess) {
        handler.onReturnUpdateResult(isSuccess);
    }

    @Override
    public final void onReturnUpdateTerminalSettingResult(TerminalSettingResult status) {
        // Uses the same status conversion as the read result above.
        handler.onReturnUpdateTerminalSettingResult(TlvUtils.convertTagStatus(status));
    }

    @Override
    public final void onReturnReaderData(Hashtable data) {
        // The reader data table and message string are passed on as received.
        handler.onReturnReaderData(data);
    }

    @Override
    public final void onReturnMessage(String message) {
        handler.onReturnMessage(message);
    }

    /**
     * Action requests and progress updates are not forwarded.
     */
    @Override
    public final void onRequestAction(ActionKind actionKind) {
    }

    @Override
    public final void onProgressUpdate(double progress) {
    }

    @Override
    public final void onPrintDataCancelled() {
        // The cancel and end-of-print events are forwarded so the controller can close out a print
        // job.
        handler.onPrintDataCancelled();
    }

    @Override
    public final void onPrintDataEnd() {
        handler.onPrintDataEnd();
    }

    @Override
    public final void onBatteryLow(BatteryStatus n) {
        // Only LOW and CRITICALLY_LOW have cases; any other battery status produces no warning.
        switch (n) {
            case LOW:
                this.handler.onBatteryLow(WisePadController.BatteryLevel.LOW);
                break;
            case CRITICALLY_LOW:
                this.handler.onBatteryLow(WisePadController.BatteryLevel.CRITICALLY_LOW);
                break;
        }
    }

    /**
     * Ready, enable-result and server-pack requests all end here without reaching the controller.
     */
    @Override
    public final void onReaderReady() {
    }

    @Override
    public final void onReturnEnableResult(boolean isSuccess) {
    }

    @Override
    public final void onRequestCheckServerConnectedPack() {
    }

    @Override
    public final void onRequestServerConnectedPack() {
    }

    /**
     * Maps reader errors to controller errors; the USB errors also reset the controller's
     * connection state. Errors without a counterpart are not forwarded.
     */
    @Override
    public final void onError(ReaderError errorCode, String str) {
        // Most errors keep their names, and the message string is passed on unchanged with
        // whichever code is sent.
        switch (errorCode) {
            case CRC_ERROR:
                handler.onError(WisePadController.ErrorCode.CRC_ERROR, str);
                break;
            case COMM_ERROR:
                handler.onError(WisePadController.ErrorCode.COMM_ERROR, str);
                break;
            case TIMEOUT:
                handler.onError(WisePadController.ErrorCode.TIMEOUT, str);
                break;
            case DEVICE_BUSY:
                handler.onError(WisePadController.ErrorCode.DEVICE_BUSY, str);
                break;
            case INPUT_INVALID:
                handler.onError(WisePadController.ErrorCode.INPUT_INVALID, str);
                break;
            // For the dropped cases, the message string is discarded along with the code.
            case BTV4_NOT_SUPPORTED:
                break;
            case BLUETOOTH_PERMISSION_DENIED:
                handler.onError(WisePadController.ErrorCode.BLUETOOTH_PERMISSION_DENIED, str);
                break;
            case COMM_LINK_UNINITIALIZED:
                handler.onError(WisePadController.ErrorCode.COMM_LINK_UNINITIALIZED, str);
                break;
            case CMD_NOT_AVAILABLE:
                handler.onError(WisePadController.ErrorCode.CMD_NOT_AVAILABLE, str);
                break;
            case CMD_NOT_SUPPORT:
                // CMD_NOT_SUPPORT is reported with the same code as CMD_NOT_AVAILABLE, so the
                // controller cannot tell them apart.
                handler.onError(WisePadController.ErrorCode.CMD_NOT_AVAILABLE, str);
                break;
            case UNKNOWN:
                handler.onError(WisePadController.ErrorCode.UNKNOWN, str);
                break;
            case WAITING_FOR_DEVICE:
                // WAITING_FOR_DEVICE is reported as DEVICE_BUSY.
                handler.onError(WisePadController.ErrorCode.DEVICE_BUSY, str);
                break;

            case INVALID_FUNCTION_IN_CURRENT_MODE:
                handler.onError(WisePadController.ErrorCode.INVALID_FUNCTION_IN_CURRENT_MODE, str);
                break;
            case ILLEGAL_STATE:
                // ILLEGAL_STATE is reported with the same code as a version 2 Bluetooth start
                // failure.
                handler.onError(WisePadController.ErrorCode.FAIL_TO_START_BTV2, str);
                break;
            case FAIL_TO_START_BTV2:
                handler.onError(WisePadController.ErrorCode.FAIL_TO_START_BTV2, str);
                break;
            case FAIL_TO_START_BTV4:
                break;
            case FAIL_TO_START_AUDIO:
                break;
            case FAIL_TO_START_SERIAL:
                handler.onError(WisePadController.ErrorCode.FAIL_TO_START_SERIAL, str);
                break;
            case USB_DEVICE_NOT_FOUND:
                // Runs the same four resets, in the same order, as onUsbDisconnected. The
                // controller then receives an error callback instead of a disconnection callback.
                WisePadController.sessionActive = false;

                WisePadController.supportedTags = null;

                WisePadController.setConnectionMode(WisePadController.ConnectionType.NONE);

                WisePadController.closeActiveDevice();

                handler.onError(WisePadController.ErrorCode.USB_DEVICE_NOT_FOUND, str);
                break;
            case USB_DEVICE_PERMISSION_DENIED:
                // The same reset sequence runs before the permission error is reported.
                WisePadController.sessionActive = false;

                WisePadController.supportedTags = null;

                WisePadController.setConnectionMode(WisePadController.ConnectionType.NONE);

                WisePadController.closeActiveDevice();

                handler.onError(WisePadController.ErrorCode.USB_DEVICE_PERMISSION_DENIED, str);
                break;
            case USB_NOT_SUPPORTED:
                // The same reset sequence runs again when USB is not supported.
                WisePadController.sessionActive = false;

                WisePadController.supportedTags = null;

                WisePadController.setConnectionMode(WisePadController.ConnectionType.NONE);

                WisePadController.closeActiveDevice();

                handler.onError(WisePadController.ErrorCode.USB_NOT_SUPPORTED, str);
                break;
            case CHANNEL_BUFFER_FULL:
                // The buffer-full error is forwarded under its own name.
                handler.onError(WisePadController.ErrorCode.CHANNEL_BUFFER_FULL, str);
                break;
        }
    }

    /**
     * Bluetooth reader name, file info, update data and log-clearing requests are not forwarded.
     */
    @Override
    public final void onRequestBluetoothReaderName() {
    }

    @Override
    public final void onRequestBluetoothReaderFileInfo() {
    }

    @Override
    public final void onRequestBluetoothReaderUpdateData() {
    }

    @Override
    public final void onRequestClearFirmwareUpdateLog() {
    }

    @Override
    public final void onReturnReadResult(boolean isSuccess, Hashtable resultMap) {
        // Read, set, write and reset results go through with their flags and tables unchanged.
        handler.onReturnReadResult(isSuccess, resultMap);
    }

    @Override
    public final void onReturnSetResult(boolean isSuccess) {
        handler.onReturnSetResult(isSuccess);
    }

    @Override
    public final void onReturnWriteResult(boolean isSuccess, Hashtable resultMap) {
        handler.onReturnWriteResult(isSuccess, resultMap);
    }

    @Override
    public final void onReturnResetResult(boolean isSuccess) {
        handler.onReturnResetResult(isSuccess);
    }

    /**
     * The check result is not forwarded.
     */
    @Override
    public final void onReturnCheckResult(boolean isSuccess) {
    }

    /**
     * The MAC file path and sign-up requests stop here with no controller call.
     */
    @Override
    public final void onRequestBluetoothReaderMacFilePath() {
    }

    @Override
    public final void onRequestSignUp() {
    }

    @Override
    public final void onRequestSignUpEnd() {
    }

    @Override
    public final void onReturnReadGprsSettingsResult(boolean result, Hashtable valueMap) {
        // GPRS and Wi-Fi read results are forwarded without conversion.
        handler.onReturnReadGprsSettingsResult(result, valueMap);
    }

    @Override
    public final void onReturnReadWiFiSettingsResult(boolean result, Hashtable valueMap) {
        handler.onReturnReadWiFiSettingsResult(result, valueMap);
    }

    @Override
    public final void onReturnUpdateGprsSettingsResult(boolean result, Hashtable valueMap) {
        // For updates, the table of per-setting statuses is converted by
        // TlvUtils.convertTagStatuses, while the overall boolean passes through as given.
        handler.onReturnUpdateGprsSettingsResult(result, TlvUtils.convertTagStatuses(valueMap));
    }

    @Override
    public final void onReturnUpdateWiFiSettingsResult(boolean result, Hashtable valueMap) {
        // Converted in the same way as the GPRS update above.
        handler.onReturnUpdateWiFiSettingsResult(result, TlvUtils.convertTagStatuses(valueMap));
    }
}
