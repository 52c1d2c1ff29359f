/*
 * Receives each callback of the audio EmvSwipeController's listener and relays it to the owning
 * BBDeviceController, usually through an owner method of the same name. Enum arguments become the
 * controller's enums through a switch on an EnumMapper case array, indexed by the library value's
 * ordinal; a null argument or an unmapped case yields null, and the owner is called either way.
 * Scalar results such as APDU and ATR lengths are first packed into string Hashtables. A few
 * callbacks act on the static audioHelper or on AudioState instead of the owner, and several do
 * nothing.
 */
package com.bbpos.app.controller;

import com.bbpos.app.controller.BBDeviceController.BatteryEvent;
import com.bbpos.app.controller.BBDeviceController.CardEvent;
import com.bbpos.app.controller.BBDeviceController.CheckCardMode;
import com.bbpos.app.controller.BBDeviceController.ConnectionHandler;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;
import com.bbpos.app.controller.BBDeviceController.ReaderEvent;
import com.bbpos.app.controller.BBDeviceController.TransactionEvent;
import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapter from the older audio controller's (EmvSwipeController) callbacks to the owner controller. It maps
 * library enums to controller enums and builds tables from raw values.
 */
final class EventForwarder implements EmvSwipeController.EmvSwipeControllerListener {
    /**
     * The controller that every relayed callback is sent to; in this class it is assigned only in
     * the constructor.
     */
    private BBDeviceController owner;
    /**
     * Set only by onDevicePlugged (the audio controller found the reader); nothing in this class
     * clears it again.
     */
    protected boolean finished;

    /**
     * Binds the forwarder to its owner, with the reader counted as not plugged in until
     * onDevicePlugged arrives.
     */
    protected EventForwarder(BBDeviceController owner) {
        this.finished = false;
        this.owner = owner;
    }

    /**
     * The owner's onBatteryLow is reached even when the status ends up null, so it has to accept
     * null.
     */
    @Override
    public final void onBatteryLow(EmvSwipeController.BatteryStatus event) {
        // Translate the reader's battery level into the controller's status
        BatteryEvent status = null;
        // A null event, or any level other than the two mapped ones, is forwarded to the owner as
        // a null status.
        if (event != null) {
            // The mapper array turns each library ordinal into a case number, so the cases do not
            // depend on the library's enum order.
            switch (EnumMapper.batteryLevelCases()[event.ordinal()]) {
                // Example: a level whose mapper entry is 2 reaches the owner as CRITICALLY_LOW.
                case 1:
                    status = BatteryEvent.LOW;
                    break;
                case 2:
                    status = BatteryEvent.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        this.owner.onBatteryLow(status);
    }

    /**
     * The log text is relayed unchanged, but to the owner's notifyInfoString rather than to a
     * method of the same name.
     */
    @Override
    public final void onReturnTransactionLog(String dump) {
        this.owner.notifyInfoString(dump);
    }

    @Override
    public final void onDevicePlugged() {
        // Only the flag changes here; the owner receives no call for this event.
        this.finished = true;
    }

    /**
     * The message text is dropped: the owner receives only the mapped code, never the library's
     * description.
     */
    @Override
    public final void onError(EmvSwipeController.Error err, String message) {
        ErrorCode error = null;
        // A null code, case 4 and any unmapped case are all forwarded as a null error.
        if (err != null) {
            // Example: an error whose mapper entry is 12 reaches the owner as COMM_ERROR, while an
            // entry of 15 has no branch and reaches it as null.
            switch (EnumMapper.errorCodeCases()[err.ordinal()]) {
                case 1:
                    error = ErrorCode.UNKNOWN;
                    break;
                case 2:
                    error = ErrorCode.CMD_NOT_AVAILABLE;
                    break;
                case 3:
                    error = ErrorCode.TIMEOUT;
                    break;
                case 5:
                    error = ErrorCode.DEVICE_BUSY;
                    break;
                // Cases 6 through 10 all collapse to INPUT_INVALID.
                case 6:
                    error = ErrorCode.INPUT_INVALID;
                    break;
                case 7:
                    error = ErrorCode.INPUT_INVALID;
                    break;
                case 8:
                    error = ErrorCode.INPUT_INVALID;
                    break;
                case 9:
                    error = ErrorCode.INPUT_INVALID;
                    break;
                case 10:
                    error = ErrorCode.INPUT_INVALID;
                    break;
                case 11:
                    error = ErrorCode.CRC_ERROR;
                    break;
                case 12:
                    error = ErrorCode.COMM_ERROR;
                    break;
                case 13:
                    error = ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
                    break;
                case 14:
                    error = ErrorCode.FAIL_TO_START_AUDIO;
                    break;
                default:
                    break;
            }
        }
        this.owner.notifyError(error);
    }

    /**
     * Relayed to the same owner method as onDeviceUnplugged, so the owner cannot tell the two
     * events apart.
     */
    @Override
    public final void onNoDeviceDetected() {
        this.owner.onNoAudioDeviceDetected();
    }

    /**
     * This goes straight to the static audio helper, so ConnectTask must already have created it
     * or the call fails.
     */
    @Override
    public final void onPowerDown() {
        // Audio is restarted here without the firmware version bytes that ConnectTask passes, and
        // the owner is not told of the power-down.
        BBDeviceController.audioHelper.startAudio();
    }

    @Override
    public final void onRequestClearDisplay() {
        this.owner.onRequestClearDisplay();
    }

    /**
     * A null step or an unmapped case reaches the owner as null display text.
     */
    @Override
    public final void onRequestDisplayText(EmvSwipeController.DisplayText step) {
        // Example: a display step whose mapper entry is 9 reaches the owner as ENTER_PIN and entry
        // 36 as MULTIPLE_CARDS_DETECTED; each entry from 1 through 36 has its own branch.
        ConnectionHandler text = null;
        if (step != null) {
            switch (EnumMapper.displayMessageCases()[step.ordinal()]) {
                case 1:
                    text = ConnectionHandler.AMOUNT;
                    break;
                case 2:
                    text = ConnectionHandler.AMOUNT_OK_OR_NOT;
                    break;
                case 3:
                    text = ConnectionHandler.APPROVED;
                    break;
                case 4:
                    text = ConnectionHandler.CALL_YOUR_BANK;
                    break;
                case 5:
                    text = ConnectionHandler.CANCEL_OR_ENTER;
                    break;
                case 6:
                    text = ConnectionHandler.CARD_ERROR;
                    break;
                case 7:
                    text = ConnectionHandler.DECLINED;
                    break;
                case 8:
                    text = ConnectionHandler.ENTER_AMOUNT;
                    break;
                case 9:
                    text = ConnectionHandler.ENTER_PIN;
                    break;
                case 10:
                    text = ConnectionHandler.INCORRECT_PIN;
                    break;
                case 11:
                    text = ConnectionHandler.INSERT_CARD;
                    break;
                case 12:
                    text = ConnectionHandler.NOT_ACCEPTED;
                    break;
                case 13:
                    text = ConnectionHandler.PIN_OK;
                    break;
                case 14:
                    text = ConnectionHandler.PLEASE_WAIT;
                    break;
                case 15:
                    text = ConnectionHandler.PROCESSING_ERROR;
                    break;
                case 16:
                    text = ConnectionHandler.REMOVE_CARD;
                    break;
                case 17:
                    text = ConnectionHandler.USE_CHIP_READER;
                    break;
                case 18:
                    text = ConnectionHandler.USE_MAG_STRIPE;
                    break;
                case 19:
                    text = ConnectionHandler.TRY_AGAIN;
                    break;
                case 20:
                    text = ConnectionHandler.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case 21:
                    text = ConnectionHandler.TRANSACTION_TERMINATED;
                    break;
                case 22:
                    text = ConnectionHandler.TRY_ANOTHER_INTERFACE;
                    break;
                case 23:
                    text = ConnectionHandler.ONLINE_REQUIRED;
                    break;
                case 24:
                    text = ConnectionHandler.PROCESSING;
                    break;
                case 25:
                    text = ConnectionHandler.WELCOME;
                    break;
                case 26:
                    text = ConnectionHandler.PRESENT_ONLY_ONE_CARD;
                    break;
                case 27:
                    text = ConnectionHandler.CAPK_LOADING_FAILED;
                    break;
                case 28:
                    text = ConnectionHandler.LAST_PIN_TRY;
                    break;
                case 29:
                    text = ConnectionHandler.INSERT_OR_TAP_CARD;
                    break;
                case 30:
                    text = ConnectionHandler.SELECT_ACCOUNT;
                    break;
                case 31:
                    text = ConnectionHandler.APPROVED_PLEASE_SIGN;
                    break;
                case 32:
                    text = ConnectionHandler.TAP_CARD_AGAIN;
                    break;
                case 33:
                    text = ConnectionHandler.AUTHORISING;
                    break;
                case 34:
                    text = ConnectionHandler.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
                    break;
                case 35:
                    text = ConnectionHandler.INSERT_OR_SWIPE_CARD;
                    break;
                case 36:
                    text = ConnectionHandler.MULTIPLE_CARDS_DETECTED;
                    break;
                default:
                    break;
            }
        }
        this.owner.onRequestDisplayText(text);
    }

    @Override
    public final void onRequestFinalConfirm() {
        this.owner.onRequestFinalConfirm();
    }

    @Override
    public final void onRequestOnlineProcess(String projection) {
        // The online-process string is passed through untouched; nothing is parsed here.
        this.owner.onRequestOnlineProcess(projection);
    }

    /**
     * The library event has no payload, and it is always reported as the PHONE reader event.
     */
    @Override
    public final void onRequestPinEntry() {
        this.owner.onRequestPinEntry(ReaderEvent.PHONE);
    }

    /**
     * Every such callback answers the device with APPROVED; no other result can be sent from here.
     */
    @Override
    public final void onRequestCheckServerConnectivity() {
        // The owner is not consulted and no check is made here; the answer is fixed as true and
        // sent through the static audioHelper, which ConnectTask must have created first.
        BBDeviceController.audioHelper.sendServerConnectivity(true);
    }

    /**
     * The owner also receives false alongside the list on every call.
     */
    @Override
    public final void onRequestSelectApplication(final ArrayList<String> bundle) {
        // The library's list is handed over as the same reference, not copied.
        this.owner.onRequestSelectApplication(bundle, false);
    }

    @Override
    public final void onRequestSetAmount() {
        this.owner.onRequestSetAmount();
    }

    @Override
    public final void onRequestTerminalTime() {
        this.owner.onRequestTerminalTime();
    }

    @Override
    public final void onRequestVerifyID(String payload) {
        this.owner.onRequestVerifyID(payload);
    }

    /**
     * Packs the raw values into a table under their names, apduLength as decimal text, e.g. 12
     * becomes "12".
     */
    @Override
    public final void onReturnApduResult(boolean op, final String apdu, final int apduLength) {
        // Example: apdu "9000" with apduLength 2 gives the table apdu="9000", apduLength="2".
        // Hashtable rejects null values, so a null apdu makes put throw NullPointerException.
        Hashtable<String, String> issuerProcessData;
        (issuerProcessData = new Hashtable<String, String>()).put("apdu", apdu);
        issuerProcessData.put("apduLength", String.valueOf(apduLength));
        // The success flag passes through as its own argument; only the string values go into the
        // table.
        this.owner.onReturnApduResult(op, issuerProcessData);
    }

    @Override
    public final void onReturnBatchData(String batchData) {
        this.owner.onReturnBatchData(batchData);
    }

    /**
     * The mapper converts one CardRecord into the controller's device type.
     */
    @Override
    public final void onReturnCAPKDetail(CAPK record) {
        // Each CAPK from the library is converted by EnumMapper.mapCardRecord into the
        // controller's CardRecord type before the owner sees it.
        this.owner.onReturnCAPKDetail(EnumMapper.mapCardRecord(record));
    }

    /**
     * Converts records one by one, keeping their order. A null list throws, and an empty list
     * forwards an empty one.
     */
    @Override
    public final void onReturnCAPKList(final List<CAPK> data) {
        // A fresh list is built, so the library's list never reaches the owner; for example, three
        // CAPKs yield three CardRecords in the same positions.
        List<CardRecord> list = new ArrayList<CardRecord>();
        for (int i = 0; i < data.size(); ++i) {
            list.add(EnumMapper.mapCardRecord(data.get(i)));
        }
        this.owner.onReturnCAPKList(list);
    }

    @Override
    public final void onReturnCAPKLocation(String result) {
        // The location string goes to the owner's notifyResponseText unchanged, not to a method of
        // the same name.
        this.owner.notifyResponseText(result);
    }

    @Override
    public final void onReturnCancelCheckCardResult(boolean flag) {
        this.owner.onReturnCancelCheckCardResult(flag);
    }

    /**
     * Only the state is mapped; the result table reaches the owner as the same reference.
     */
    @Override
    public final void onReturnCheckCardResult(EmvSwipeController.CheckCardResult state, final Hashtable<String, String> result) {
        // A null state, cases 7 and 9, and any unmapped case become a null card event.
        CardEvent cardEvent = null;
        if (state != null) {
            // Example: a state whose mapper entry is 2 reaches the owner as ICC, and entry 11 as
            // TAP_CARD_DETECTED.
            switch (EnumMapper.cardStatusCases()[state.ordinal()]) {
                case 1:
                    cardEvent = CardEvent.NO_CARD;
                    break;
                case 2:
                    cardEvent = CardEvent.ICC;
                    break;
                case 3:
                    cardEvent = CardEvent.NOT_ICC;
                    break;
                case 4:
                    cardEvent = CardEvent.BAD_SWIPE;
                    break;
                // Cases 5 and 8 both map to MCR.
                case 5:
                    cardEvent = CardEvent.MCR;
                    break;
                case 6:
                    cardEvent = CardEvent.MAG_HEAD_FAIL;
                    break;
                case 8:
                    cardEvent = CardEvent.MCR;
                    break;
                case 10:
                    cardEvent = CardEvent.USE_ICC_CARD;
                    break;
                case 11:
                    cardEvent = CardEvent.TAP_CARD_DETECTED;
                    break;
                default:
                    break;
            }
        }
        this.owner.onReturnCheckCardResult(cardEvent, result);
    }

    @Override
    public final void onReturnDeviceInfo(final Hashtable<String, String> result) {
        this.owner.onReturnDeviceInfo(result);
    }

    @Override
    public final void onReturnEmvCardBalance(final boolean flag, final String body) {
        this.owner.onReturnEmvCardBalance(flag, body);
    }

    @Override
    public final void onReturnEmvCardDataResult(final boolean state, final String message) {
        this.owner.onReturnEmvCardDataResult(state, message);
    }

    @Override
    public final void onReturnEmvCardNumber(String msg) {
        this.owner.onReturnEmvCardNumber(msg);
    }

    @Override
    public final void onReturnEmvReport(String uid) {
        // The report string goes to the owner's notifyMessageText unchanged, not to a method of
        // the same name.
        this.owner.notifyMessageText(uid);
    }

    @Override
    public final void onReturnEmvReportList(final Hashtable<String, String> result) {
        this.owner.onReturnEmvReportList(result);
    }

    @Override
    public final void onReturnEncryptDataResult(final boolean state, final Hashtable<String, String> body) {
        this.owner.onReturnEncryptDataResult(state, body);
    }

    @Override
    public final void onReturnKsn(final Hashtable<String, String> result) {
        this.owner.onReturnKsn(result);
    }

    @Override
    public final void onReturnEncryptPinResult(final Hashtable<String, String> headers) {
        this.owner.onReturnEncryptPinResult(headers);
    }

    @Override
    public final void onReturnUpdateCAPKResult(boolean flag) {
        this.owner.onReturnUpdateCAPKResult(flag);
    }

    /**
     * Packs into a table under their names, atrLength as decimal text.
     */
    @Override
    public final void onReturnPowerOnIccResult(boolean enabled, final String ksn, final String atr, final int atrLength) {
        // Example: an atrLength of 19 gives a three-entry table with atrLength="19", which is
        // passed with enabled to notifyStateMap; a null ksn or atr makes Hashtable.put throw.
        Hashtable<String, String> issuerProcessData;
        (issuerProcessData = new Hashtable<String, String>()).put("ksn", ksn);
        issuerProcessData.put("atr", atr);
        issuerProcessData.put("atrLength", String.valueOf(atrLength));
        this.owner.notifyStateMap(enabled, issuerProcessData);
    }

    /**
     * The data code is mapped to the controller's type; the reason text passes through unchanged.
     */
    @Override
    public final void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus c, String reason) {
        this.owner.onReturnReadTerminalSettingResult(EnumMapper.mapDataCode(c), reason);
    }

    @Override
    public final void onReturnReversalData(String value) {
        this.owner.onReturnReversalData(value);
    }

    @Override
    public final void onReturnTransactionResult(EmvSwipeController.TransactionResult result) {
        // A null result or an unmapped case is forwarded as a null transaction event.
        TransactionEvent transactionEvent = null;
        if (result != null) {
            // Example: a result whose mapper entry is 15 reaches the owner as ICC_CARD_REMOVED; an
            // entry with no branch, such as 0, gives null.
            switch (EnumMapper.emvResultCases()[result.ordinal()]) {
                case 1:
                    transactionEvent = TransactionEvent.APPROVED;
                    break;
                case 2:
                    transactionEvent = TransactionEvent.TERMINATED;
                    break;
                // Cases 3 and 8 both map to DECLINED.
                case 3:
                    transactionEvent = TransactionEvent.DECLINED;
                    break;
                case 4:
                    transactionEvent = TransactionEvent.CANCEL;
                    break;
                case 5:
                    transactionEvent = TransactionEvent.CAPK_FAIL;
                    break;
                case 6:
                    transactionEvent = TransactionEvent.NOT_ICC;
                    break;
                case 7:
                    transactionEvent = TransactionEvent.CARD_BLOCKED;
                    break;
                case 8:
                    transactionEvent = TransactionEvent.DECLINED;
                    break;
                case 9:
                    transactionEvent = TransactionEvent.CARD_NOT_SUPPORTED;
                    break;
                case 10:
                    transactionEvent = TransactionEvent.MISSING_MANDATORY_DATA;
                    break;
                case 11:
                    transactionEvent = TransactionEvent.NO_EMV_APPS;
                    break;
                case 12:
                    transactionEvent = TransactionEvent.INVALID_ICC_DATA;
                    break;
                case 13:
                    transactionEvent = TransactionEvent.CONDITION_NOT_SATISFIED;
                    break;
                case 14:
                    transactionEvent = TransactionEvent.APPLICATION_BLOCKED;
                    break;
                case 15:
                    transactionEvent = TransactionEvent.ICC_CARD_REMOVED;
                    break;
                default:
                    break;
            }
        }
        this.owner.onReturnTransactionResult(transactionEvent);
    }

    @Override
    public final void onReturnPowerOffIccResult(boolean flag) {
        this.owner.onReturnPowerOffIccResult(flag);
    }

    @Override
    public final void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus desc) {
        // Mapped with the same EnumMapper.mapDataCode as the read result, so the read and update
        // results reach the owner as the same controller type.
        owner.onReturnUpdateTerminalSettingResult(EnumMapper.mapDataCode(desc));
    }

    @Override
    public final void onReturnViposBatchExchangeApduResult(final Hashtable<Integer, String> important) {
        // The Integer-keyed table is relayed as the same reference.
        this.owner.onReturnViposBatchExchangeApduResult(important);
    }

    @Override
    public final void onReturnViposExchangeApduResult(String step) {
        // The single exchange result string is relayed unchanged.
        this.owner.onReturnViposExchangeApduResult(step);
    }

    @Override
    public final void onWaitingForCard(EmvSwipeController.CheckCardMode command) {
        // Only four modes are mapped; a null command or any other case yields a null mode.
        CheckCardMode mode = null;
        if (command != null) {
            // Example: a mode whose mapper entry is 4 reaches the owner as SWIPE_OR_INSERT.
            switch (EnumMapper.cardModeCases()[command.ordinal()]) {
                case 1:
                    mode = CheckCardMode.SWIPE;
                    break;
                case 2:
                    mode = CheckCardMode.INSERT;
                    break;
                case 3:
                    mode = CheckCardMode.TAP;
                    break;
                case 4:
                    mode = CheckCardMode.SWIPE_OR_INSERT;
                    break;
                default:
                    break;
            }
        }
        // Sent through notifyCheckCardMode rather than a method of the same name, even when mode
        // is null.
        this.owner.notifyCheckCardMode(mode);
    }

    /** The reader's results below have no callback on the controller's listener; the device keeps them. */
    @Override
    public final void onOnlineProcessDataDetected() {
    }

    @Override
    public final void onBatchDataDetected() {
    }

    @Override
    public final void onReversalDataDetected() {
    }

    /**
     * Both the start result and its TLV string are discarded here.
     */
    @Override
    public final void onReturnStartEmvResult(EmvSwipeController.StartEmvResult result, String tlv) {
    }

    @Override
    public final void onReturnTransactionResult(EmvSwipeController.TransactionResult result, Hashtable<String, String> info) {
        // The info table is discarded; the result goes through the single-argument overload, so
        // both overloads reach the owner with the same mapping.
        onReturnTransactionResult(result);
    }

    @Override
    public final void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String tlv) {
        // The length is half the string length, rounded down: "9000" gives 2, "900" gives 1, and a
        // null tlv gives 0.
        onReturnApduResult(isSuccess, tlv, tlv == null ? 0 : tlv.length() / 2);
    }

    @Override
    public final void onReturnEmvLoadLog(String[] log) {
        this.owner.onReturnEmvLoadLog(log);
    }

    @Override
    public final void onReturnEmvTransactionLog(String[] log) {
        this.owner.onReturnEmvTransactionLog(log);
    }

    /**
     * NFC power-on, power-off and data results are ignored; the owner gets no call for any of
     * them.
     */
    @Override
    public final void onReturnPowerOnNfcResult(boolean isSuccess, String tlv, int atrLength) {
    }

    @Override
    public final void onReturnPowerOffNfcResult(boolean isSuccess) {
    }

    @Override
    public final void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus status, String tlv, int length) {
    }

    /**
     * Refer and advice requests are discarded, and nothing is sent back to the reader.
     */
    @Override
    public final void onRequestReferProcess(String message) {
    }

    @Override
    public final void onRequestAdviceProcess(String tlv) {
    }

    /**
     * Progress values are discarded; only the completed setting is kept, in onAutoConfigCompleted.
     */
    @Override
    public final void onAutoConfigProgressUpdate(double percentage) {
    }

    @Override
    public final void onAutoConfigCompleted(boolean isDefaultSettings, String settings) {
        // A null setting is stored as the empty string, which ConnectTask skips instead of
        // applying; isDefaultSettings is ignored. The value is static, so it carries over to the
        // next ConnectTask run.
        AudioState.savedSetting = settings == null ? "" : settings;
    }

    /**
     * Auto-config errors are discarded, and any setting saved earlier stays in place.
     */
    @Override
    public final void onAutoConfigError(EmvSwipeController.AutoConfigError error) {
    }

    @Override
    public final void onDeviceUnplugged() {
        this.owner.onNoAudioDeviceDetected();
    }

    /**
     * The presence flag is ignored, and finished is not updated from it.
     */
    @Override
    public final void onDeviceHere(boolean isHere) {
    }
}
