package com.bbpos.app.controller;

import com.bbpos.task.BatteryLevel;
import com.bbpos.task.CardMode;
import com.bbpos.task.CardRecord;
import com.bbpos.task.CardStatus;
import com.bbpos.task.DataCode;
import com.bbpos.task.DeviceListener;
import com.bbpos.task.DisplayMessage;
import com.bbpos.task.ApprovalResult;
import com.bbpos.task.EmvResult;
import com.bbpos.task.ErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Adapter from the reader library's DeviceListener callbacks to the owner controller. It maps
 * library enums to controller enums and builds tables from raw values.
 */
final class EventForwarder implements DeviceListener {
    private BBDeviceController owner;
    /**
     * Set only by onFinished; nothing in this class clears it again.
     */
    protected boolean finished;

    protected EventForwarder(BBDeviceController owner) {
        this.finished = false;
        this.owner = owner;
    }

    @Override
    public final void notifyEventC(BatteryLevel event) {
        // Translate the reader's battery level into the controller's status
        BatteryStatus status = null;
        // A null event, or any level other than the two mapped ones, is forwarded to the owner as
        // a null status.
        if (event != null) {
            // The mapper array turns each library ordinal into a case number, so the cases do not
            // depend on the library's enum order.
            switch (EnumMapper.batteryLevelCases()[event.ordinal()]) {
                case 1:
                    status = BatteryStatus.LOW;
                    break;
                case 2:
                    status = BatteryStatus.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        this.owner.notifyEventC(status);
    }

    @Override
    public final void notifyInfoString(String dump) {
        this.owner.notifyInfoString(dump);
    }

    @Override
    public final void onFinished() {
        this.finished = true;
    }

    @Override
    public final void notifyError(ErrorCode err) {
        ErrorType error = null;
        // A null code, case 4 and any unmapped case are all forwarded as a null error.
        if (err != null) {
            switch (EnumMapper.errorCodeCases()[err.ordinal()]) {
                case 1:
                    error = ErrorType.UNKNOWN;
                    break;
                case 2:
                    error = ErrorType.CMD_NOT_AVAILABLE;
                    break;
                case 3:
                    error = ErrorType.TIMEOUT;
                    break;
                case 5:
                    error = ErrorType.DEVICE_BUSY;
                    break;
                // Cases 6 through 10 all collapse to INPUT_INVALID.
                case 6:
                    error = ErrorType.INPUT_INVALID;
                    break;
                case 7:
                    error = ErrorType.INPUT_INVALID;
                    break;
                case 8:
                    error = ErrorType.INPUT_INVALID;
                    break;
                case 9:
                    error = ErrorType.INPUT_INVALID;
                    break;
                case 10:
                    error = ErrorType.INPUT_INVALID;
                    break;
                case 11:
                    error = ErrorType.CRC_ERROR;
                    break;
                case 12:
                    error = ErrorType.COMM_ERROR;
                    break;
                case 13:
                    error = ErrorType.VOLUME_WARNING_NOT_ACCEPTED;
                    break;
                case 14:
                    error = ErrorType.FAIL_TO_START_AUDIO;
                    break;
                default:
                    break;
            }
        }
        this.owner.notifyError(error);
    }

    @Override
    public final void onStopped() {
        this.owner.onStopped();
    }

    /**
     * This goes straight to the static audio helper, so ConnectTask must already have created it
     * or the call fails.
     */
    @Override
    public final void onAudioStateChanged() {
        BBDeviceController.audioHelper.setAudioReady(true);
    }

    @Override
    public final void onCardReadFailed() {
        this.owner.onCardReadFailed();
    }

    /**
     * A null step or an unmapped case reaches the owner as null display text.
     */
    @Override
    public final void notifyDeviceState(DisplayMessage step) {
        DisplayText text = null;
        if (step != null) {
            switch (EnumMapper.displayMessageCases()[step.ordinal()]) {
                case 1:
                    text = DisplayText.AMOUNT;
                    break;
                case 2:
                    text = DisplayText.AMOUNT_OK_OR_NOT;
                    break;
                case 3:
                    text = DisplayText.APPROVED;
                    break;
                case 4:
                    text = DisplayText.CALL_YOUR_BANK;
                    break;
                case 5:
                    text = DisplayText.CANCEL_OR_ENTER;
                    break;
                case 6:
                    text = DisplayText.CARD_ERROR;
                    break;
                case 7:
                    text = DisplayText.DECLINED;
                    break;
                case 8:
                    text = DisplayText.ENTER_AMOUNT;
                    break;
                case 9:
                    text = DisplayText.ENTER_PIN;
                    break;
                case 10:
                    text = DisplayText.INCORRECT_PIN;
                    break;
                case 11:
                    text = DisplayText.INSERT_CARD;
                    break;
                case 12:
                    text = DisplayText.NOT_ACCEPTED;
                    break;
                case 13:
                    text = DisplayText.PIN_OK;
                    break;
                case 14:
                    text = DisplayText.PLEASE_WAIT;
                    break;
                case 15:
                    text = DisplayText.PROCESSING_ERROR;
                    break;
                case 16:
                    text = DisplayText.REMOVE_CARD;
                    break;
                case 17:
                    text = DisplayText.USE_CHIP_READER;
                    break;
                case 18:
                    text = DisplayText.USE_MAG_STRIPE;
                    break;
                case 19:
                    text = DisplayText.TRY_AGAIN;
                    break;
                case 20:
                    text = DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case 21:
                    text = DisplayText.TRANSACTION_TERMINATED;
                    break;
                case 22:
                    text = DisplayText.TRY_ANOTHER_INTERFACE;
                    break;
                case 23:
                    text = DisplayText.ONLINE_REQUIRED;
                    break;
                case 24:
                    text = DisplayText.PROCESSING;
                    break;
                case 25:
                    text = DisplayText.WELCOME;
                    break;
                case 26:
                    text = DisplayText.PRESENT_ONLY_ONE_CARD;
                    break;
                case 27:
                    text = DisplayText.CAPK_LOADING_FAILED;
                    break;
                case 28:
                    text = DisplayText.LAST_PIN_TRY;
                    break;
                case 29:
                    text = DisplayText.INSERT_OR_TAP_CARD;
                    break;
                case 30:
                    text = DisplayText.SELECT_ACCOUNT;
                    break;
                case 31:
                    text = DisplayText.APPROVED_PLEASE_SIGN;
                    break;
                case 32:
                    text = DisplayText.TAP_CARD_AGAIN;
                    break;
                case 33:
                    text = DisplayText.AUTHORISING;
                    break;
                case 34:
                    text = DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
                    break;
                case 35:
                    text = DisplayText.INSERT_OR_SWIPE_CARD;
                    break;
                case 36:
                    text = DisplayText.MULTIPLE_CARDS_DETECTED;
                    break;
                default:
                    break;
            }
        }
        this.owner.notifyDeviceState(text);
    }

    @Override
    public final void onDeviceDisconnected() {
        this.owner.onDeviceDisconnected();
    }

    @Override
    public final void notifyStringStatus(String projection) {
        this.owner.notifyStringStatus(projection);
    }

    /**
     * The library event has no payload, and it is always reported as the PHONE reader event.
     */
    @Override
    public final void notifyEventR() {
        this.owner.notifyEventR(ReaderEvent.PHONE);
    }

    /**
     * Every such callback answers the device with APPROVED; no other result can be sent from here.
     */
    @Override
    public final void onApprovalResult() {
        BBDeviceController.audioHelper.sendApprovalResult(ApprovalResult.APPROVED);
    }

    /**
     * The owner also receives false alongside the list on every call.
     */
    @Override
    public final void notifyListStatus(final ArrayList<String> bundle) {
        this.owner.notifyListStatus(bundle, false);
    }

    @Override
    public final void onTimeout() {
        this.owner.onTimeout();
    }

    @Override
    public final void onOperationDone() {
        this.owner.onOperationDone();
    }

    @Override
    public final void notifyDataString(String payload) {
        this.owner.notifyDataString(payload);
    }

    /**
     * Packs the raw values into a table: "apdu" holds key1, and "apduLength" holds key2 as decimal
     * text, e.g. 12 becomes "12".
     */
    @Override
    public final void notifyBoolTableResult(boolean op, final String key1, final int key2) {
        Hashtable<String, String> issuerProcessData;
        (issuerProcessData = new Hashtable<String, String>()).put("apdu", key1);
        issuerProcessData.put("apduLength", String.valueOf(key2));
        this.owner.notifyBoolTableResult(op, issuerProcessData);
    }

    @Override
    public final void notifyOnlineResult(String cardNumber) {
        this.owner.notifyOnlineResult(cardNumber);
    }

    /**
     * The mapper converts one CardRecord into the controller's device type.
     */
    @Override
    public final void notifyDeviceInfo(CardRecord record) {
        this.owner.notifyDeviceInfo(EnumMapper.mapCardRecord(record));
    }

    /**
     * Converts records one by one, keeping their order. A null list throws, and an empty list
     * forwards an empty one.
     */
    @Override
    public final void notifyDeviceList(final List<CardRecord> data) {
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        for (int i = 0; i < data.size(); ++i) {
            list.add(EnumMapper.mapCardRecord(data.get(i)));
        }
        this.owner.notifyDeviceList(list);
    }

    @Override
    public final void notifyStatusText(String result) {
        this.owner.notifyStatusText(result);
    }

    @Override
    public final void notifyBoolResult(boolean flag) {
        this.owner.notifyBoolResult(flag);
    }

    @Override
    public final void notifyTypedTable(CardStatus state, final Hashtable<String, String> result) {
        // A null state, cases 7 and 9, and any unmapped case become a null card event.
        CardEvent cardEvent = null;
        if (state != null) {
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
        this.owner.notifyTypedTable(cardEvent, result);
    }

    @Override
    public final void notifyTableResultB(final Hashtable<String, String> result) {
        this.owner.notifyTableResultB(result);
    }

    @Override
    public final void notifyFlagString(final boolean flag, final String body) {
        this.owner.notifyFlagString(flag, body);
    }

    @Override
    public final void notifyFlagStringB(final boolean state, final String message) {
        this.owner.notifyFlagStringB(state, message);
    }

    @Override
    public final void notifyErrorText(String msg) {
        this.owner.notifyErrorText(msg);
    }

    @Override
    public final void notifyFinalText(String uid) {
        this.owner.notifyFinalText(uid);
    }

    @Override
    public final void notifyTableResultC(final Hashtable<String, String> result) {
        this.owner.notifyTableResultC(result);
    }

    @Override
    public final void notifyFlagTableB(final boolean state, final Hashtable<String, String> body) {
        this.owner.notifyFlagTableB(state, body);
    }

    @Override
    public final void notifyTableResultD(final Hashtable<String, String> result) {
        this.owner.notifyTableResultD(result);
    }

    @Override
    public final void notifyTableResultE(final Hashtable<String, String> headers) {
        this.owner.notifyTableResultE(headers);
    }

    @Override
    public final void notifyFlagE(boolean flag) {
        this.owner.notifyFlagE(flag);
    }

    /**
     * Packs into a table: "ksn" holds key1, "atr" holds key2, and "atrLength" holds key3 as
     * decimal text.
     */
    @Override
    public final void notifyFlagTableC(boolean enabled, final String key1, final String key2, final int key3) {
        Hashtable<String, String> issuerProcessData;
        (issuerProcessData = new Hashtable<String, String>()).put("ksn", key1);
        issuerProcessData.put("atr", key2);
        issuerProcessData.put("atrLength", String.valueOf(key3));
        this.owner.notifyFlagTableC(enabled, issuerProcessData);
    }

    /**
     * The data code is mapped to the controller's type; the reason text passes through unchanged.
     */
    @Override
    public final void notifyTypeString(DataCode c, String reason) {
        this.owner.notifyTypeString(EnumMapper.mapDataCode(c), reason);
    }

    @Override
    public final void notifyFinalString(String value) {
        this.owner.notifyFinalString(value);
    }

    @Override
    public final void notifyStateX(EmvResult result) {
        // A null result or an unmapped case is forwarded as a null transaction event.
        TransactionEvent transactionEvent = null;
        if (result != null) {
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
        this.owner.notifyStateX(transactionEvent);
    }

    @Override
    public final void notifyFlagF(boolean flag) {
        this.owner.notifyFlagF(flag);
    }

    /**
     * Reaches the owner through notifyType, not under a method of the same name.
     */
    @Override
    public final void notifyDataCode(DataCode desc) {
        owner.notifyType(EnumMapper.mapDataCode(desc));
    }

    @Override
    public final void notifyIndexedTable(final Hashtable<Integer, String> important) {
        this.owner.notifyIndexedTable(important);
    }

    @Override
    public final void notifyHexString(String step) {
        this.owner.notifyHexString(step);
    }

    @Override
    public final void notifyCheckCardMode(CardMode command) {
        // Only four modes are mapped; a null command or any other case yields a null mode.
        CheckCardMode mode = null;
        if (command != null) {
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
        this.owner.notifyCheckCardMode(mode);
    }
}
