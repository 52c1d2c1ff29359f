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
 * Adapter that receives every EmvSwipeControllerListener event and forwards it to the single
 * BBDeviceController given at construction, translating listener enums into BBDeviceController
 * enums on the way. Events with an empty body are dropped and never reach the callback.
 */
final class ControllerCallbackBridge implements EmvSwipeControllerListener {

    private BBDeviceController callback;
    protected boolean devicePlugged = false;

    protected ControllerCallbackBridge(BBDeviceController callback) {
        this.callback = callback;
    }
    
    @Override
    public final void onAutoConfigCompleted(boolean isSuccess, String deviceName) {
        callback.notifyFlagStringC(isSuccess, deviceName);
    }

    @Override
    public final void onAutoConfigError(AutoConfigError error) {
        BBDeviceController.AutoConfigError mapped = null;
        if (error != null) {
            // The switch works on positions from an EnumMapper lookup table, not on the raw
            // ordinal, so reordering the listener enum stays harmless while the table is rebuilt.
            // Any position without a case leaves mapped null, and null is still passed to the
            // callback.
            switch (EnumMapper.access$1000()[error.ordinal()]) {
                case 1:
                    mapped = BBDeviceController.AutoConfigError.PHONE_NOT_SUPPORTED;
                    break;
                case 2:
                    mapped = BBDeviceController.AutoConfigError.INTERRUPTED;
                    break;
                default:
                    break;
            }
        }
        callback.notifyAutoConfig(mapped);
    }

    @Override
    public final void onAutoConfigProgressUpdate(double progress) {
        // Keep the reported progress moving forward (below 100) until the real value catches up
        if (progress < BBDeviceController.transactionAmount) {
            // This write mutates static state shared by every bridge and controller instance.
            BBDeviceController.transactionAmount += 1;
            // Caps the synthetic increment just below 100. For example, from 99 the step yields
            // 100 and is pulled back to 99, so only a real progress value can report completion.
            if (BBDeviceController.transactionAmount >= 100) {
                BBDeviceController.transactionAmount -= 1;
            }
            callback.notifyAmount(BBDeviceController.transactionAmount);
        }
        else {
            // Once the real progress has reached or passed the stored value it is forwarded
            // unchanged, and transactionAmount is not updated to match it.
            callback.notifyAmount(progress);
        }
    }

    @Override
    public final void onBatchDataDetected() {
    }

    @Override
    public final void onBatteryLow(BatteryStatus batteryStatus) {
        BBDeviceController.BatteryLevel mapped = null;
        if (batteryStatus != null) {
            // Only two battery states are mapped; any other value, or a null status, is reported
            // to the callback as a null level.
            switch (EnumMapper.access$100()[batteryStatus.ordinal()]) {
                case 1:
                    mapped = BBDeviceController.BatteryLevel.LOW;
                    break;
                case 2:
                    mapped = BBDeviceController.BatteryLevel.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        callback.notifyTypeC(mapped);
    }

    @Override
    public final void onDeviceHere(boolean devicePresent) {
        callback.notifyFlagK(devicePresent);
    }

    @Override
    public final void onDevicePlugged() {
        // This flag is only ever set here and is never cleared, because onDeviceUnplugged does
        // nothing. After the first plug event it stays true for the life of this bridge.
        devicePlugged = true;
    }

    @Override
    public final void onDeviceUnplugged() {
    }

    @Override
    public final void onError(Error errorState, String errorMessage) {
        BBDeviceController.ErrorCode mapped = null;
        if (errorState != null) {
            // Position 4 has no case, so the error it stands for is reported with a null code.
            // Positions 6 through 10 all collapse to INPUT_INVALID, which means the callback
            // cannot tell them apart.
            switch (EnumMapper.access$000()[errorState.ordinal()]) {
                case 1:
                    mapped = BBDeviceController.ErrorCode.UNKNOWN;
                    break;
                case 2:
                    mapped = BBDeviceController.ErrorCode.CMD_NOT_AVAILABLE;
                    break;
                case 3:
                    mapped = BBDeviceController.ErrorCode.TIMEOUT;
                    break;
                case 5:
                    mapped = BBDeviceController.ErrorCode.DEVICE_BUSY;
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    mapped = BBDeviceController.ErrorCode.INPUT_INVALID;
                    break;
                case 11:
                    mapped = BBDeviceController.ErrorCode.CRC_ERROR;
                    break;
                case 12:
                    mapped = BBDeviceController.ErrorCode.COMM_ERROR;
                    break;
                case 13:
                    mapped = BBDeviceController.ErrorCode.VOLUME_WARNING_NOT_ACCEPTED;
                    break;
                case 14:
                    mapped = BBDeviceController.ErrorCode.FAIL_TO_START_AUDIO;
                    break;
                default:
                    break;
            }
        }
        // The error message is passed through even when the code could not be mapped.
        callback.reportErrorCode(mapped, errorMessage);
    }

    @Override
    public final void onNoDeviceDetected() {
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
        // Always answers that the server is reachable, without checking. It goes straight to the
        // static emvSwipeController rather than through the callback.
        BBDeviceController.emvSwipeController.sendServerConnectivity(true);
    }

    @Override
    public final void onRequestClearDisplay() {
        callback.notifyPinTimeout();
    }

    @Override
    public final void onRequestDisplayText(DisplayText displayText) {
        BBDeviceController.DisplayMessage mapped = null;
        if (displayText != null) {
            // Positions 1 through 36 each map one to one. Any position beyond that, or a null
            // text, reaches notifyEmvEvent as null.
            switch (EnumMapper.access$200()[displayText.ordinal()]) {
                case 1:
                    mapped = BBDeviceController.DisplayMessage.AMOUNT;
                    break;
                case 2:
                    mapped = BBDeviceController.DisplayMessage.AMOUNT_OK_OR_NOT;
                    break;
                case 3:
                    mapped = BBDeviceController.DisplayMessage.APPROVED;
                    break;
                case 4:
                    mapped = BBDeviceController.DisplayMessage.CALL_YOUR_BANK;
                    break;
                case 5:
                    mapped = BBDeviceController.DisplayMessage.CANCEL_OR_ENTER;
                    break;
                case 6:
                    mapped = BBDeviceController.DisplayMessage.CARD_ERROR;
                    break;
                case 7:
                    mapped = BBDeviceController.DisplayMessage.DECLINED;
                    break;
                case 8:
                    mapped = BBDeviceController.DisplayMessage.ENTER_AMOUNT;
                    break;
                case 9:
                    mapped = BBDeviceController.DisplayMessage.ENTER_PIN;
                    break;
                case 10:
                    mapped = BBDeviceController.DisplayMessage.INCORRECT_PIN;
                    break;
                case 11:
                    mapped = BBDeviceController.DisplayMessage.INSERT_CARD;
                    break;
                case 12:
                    mapped = BBDeviceController.DisplayMessage.NOT_ACCEPTED;
                    break;
                case 13:
                    mapped = BBDeviceController.DisplayMessage.PIN_OK;
                    break;
                case 14:
                    mapped = BBDeviceController.DisplayMessage.PLEASE_WAIT;
                    break;
                case 15:
                    mapped = BBDeviceController.DisplayMessage.PROCESSING_ERROR;
                    break;
                case 16:
                    mapped = BBDeviceController.DisplayMessage.REMOVE_CARD;
                    break;
                case 17:
                    mapped = BBDeviceController.DisplayMessage.USE_CHIP_READER;
                    break;
                case 18:
                    mapped = BBDeviceController.DisplayMessage.USE_MAG_STRIPE;
                    break;
                case 19:
                    mapped = BBDeviceController.DisplayMessage.TRY_AGAIN;
                    break;
                case 20:
                    mapped = BBDeviceController.DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case 21:
                    mapped = BBDeviceController.DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case 22:
                    mapped = BBDeviceController.DisplayMessage.TRY_ANOTHER_INTERFACE;
                    break;
                case 23:
                    mapped = BBDeviceController.DisplayMessage.ONLINE_REQUIRED;
                    break;
                case 24:
                    mapped = BBDeviceController.DisplayMessage.PROCESSING;
                    break;
                case 25:
                    mapped = BBDeviceController.DisplayMessage.WELCOME;
                    break;
                case 26:
                    mapped = BBDeviceController.DisplayMessage.PRESENT_ONLY_ONE_CARD;
                    break;
                case 27:
                    mapped = BBDeviceController.DisplayMessage.CAPK_LOADING_FAILED;
                    break;
                case 28:
                    mapped = BBDeviceController.DisplayMessage.LAST_PIN_TRY;
                    break;
                case 29:
                    mapped = BBDeviceController.DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case 30:
                    mapped = BBDeviceController.DisplayMessage.SELECT_ACCOUNT;
                    break;
                case 31:
                    mapped = BBDeviceController.DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case 32:
                    mapped = BBDeviceController.DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case 33:
                    mapped = BBDeviceController.DisplayMessage.AUTHORISING;
                    break;
                case 34:
                    mapped = BBDeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
                    break;
                case 35:
                    mapped = BBDeviceController.DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case 36:
                    mapped = BBDeviceController.DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                default:
                    break;
            }
        }
        callback.notifyEmvEvent(mapped);
    }

    @Override
    public final void onRequestFinalConfirm() {
        callback.notifyFirmwareUpdated();
    }

    @Override
    public final void onRequestOnlineProcess(String tlv) {
        callback.notifyMessage(tlv);
    }

    @Override
    public final void onRequestPinEntry() {
        callback.notifyStatus(BBDeviceController.InputSource.PHONE);
    }

    @Override
    public final void onRequestReferProcess(String message) {
        // Every referral is answered as approved on the spot. The message text is ignored and the
        // application never sees the request.
        BBDeviceController.emvSwipeController.sendReferProcessResult(ReferralResult.APPROVED);
    }

    @Override
    public final void onRequestSelectApplication(ArrayList appList) {
        // The application list is passed on as the same list object together with a fixed false
        // flag.
        callback.notifyListWithFlag(appList, false);
    }

    @Override
    public final void onRequestSetAmount() {
        callback.notifyKeyPressed();
    }

    @Override
    public final void onRequestTerminalTime() {
        callback.notifyAmountRequested();
    }

    @Override
    public final void onRequestVerifyID(String request) {
        callback.notifyDataString(request);
    }

    @Override
    public final void onReturnApduResult(boolean isSuccess, String apduResult, int apduLength) {
        // Packs the APDU response into a table under the keys "apdu" and "apduLength", with the
        // length turned into a decimal string. For example, a length of 8 is stored as "8".
        Hashtable table = new Hashtable<>();
        table.put("apdu", apduResult);
        table.put("apduLength", String.valueOf(apduLength));
        callback.notifyFlagAndTable(isSuccess, table);
    }

    @Override
    public final void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String apduResult) {
        // This padded variant puts in only the "apdu" key and has no length entry, so consumers
        // must not expect "apduLength" here.
        Hashtable table = new Hashtable<>();
        table.put("apdu", apduResult);
        callback.notifyFlagAndTable(isSuccess, table);
    }

    @Override
    public final void onReturnBatchData(String tlv) {
        callback.notifyCardNumber(tlv);
    }

    @Override
    public final void onReturnCAPKDetail(CAPK capk) {
        callback.notifyTypeX(EnumMapper.toCapkRecord(capk));
    }

    @Override
    public final void onReturnCAPKList(List capkList) {
        List capkRecords = new ArrayList<>();
        // Converts each CAPK into a record and keeps the order. An empty list gives an empty
        // result, while a null list throws before the callback is ever reached. Every element must
        // be a CAPK, or the cast fails.
        for (int i=0; i<capkList.size(); ++i) {
            capkRecords.add(EnumMapper.toCapkRecord((CAPK) capkList.get(i)));
        }
        callback.notifyDataList(capkRecords);
    }

    @Override
    public final void onReturnCAPKLocation(String tlv) {
        callback.notifyPinData(tlv);
    }

    @Override
    public final void onReturnCancelCheckCardResult(boolean isSuccess) {
        callback.notifyConnected(isSuccess);
    }

    @Override
    public final void onReturnCheckCardResult(CheckCardResult checkCardResult, Hashtable decodeData) {
        BBDeviceController.CardCheckResult mapped = null;
        if (checkCardResult != null) {
            // Both position 5 and position 8 map to MCR, so the callback cannot tell those two
            // results apart. Positions 7 and 9 have no case and give a null result, and decodeData
            // is forwarded unchanged in every case.
            switch (EnumMapper.access$300()[checkCardResult.ordinal()]) {
                case 1:
                    mapped = BBDeviceController.CardCheckResult.NO_CARD;
                    break;
                case 2:
                    mapped = BBDeviceController.CardCheckResult.ICC;
                    break;
                case 3:
                    mapped = BBDeviceController.CardCheckResult.NOT_ICC;
                    break;
                case 4:
                    mapped = BBDeviceController.CardCheckResult.BAD_SWIPE;
                    break;
                case 5:
                    mapped = BBDeviceController.CardCheckResult.MCR;
                    break;
                case 6:
                    mapped = BBDeviceController.CardCheckResult.MAG_HEAD_FAIL;
                    break;
                case 8:
                    mapped = BBDeviceController.CardCheckResult.MCR;
                    break;
                case 10:
                    mapped = BBDeviceController.CardCheckResult.USE_ICC_CARD;
                    break;
                case 11:
                    mapped = BBDeviceController.CardCheckResult.TAP_CARD_DETECTED;
                    break;
                default:
                    break;
            }
        }
        callback.notifyErrorWithTable(mapped, decodeData);
    }

    @Override
    public final void onReturnDeviceInfo(Hashtable deviceInfo) {
        callback.notifyTableB(deviceInfo);
    }

    @Override
    public final void onReturnEmvCardBalance(boolean isSuccess, String tlv) {
        callback.notifyFlagString(isSuccess, tlv);
    }

    @Override
    public final void onReturnEmvCardDataResult(boolean isSuccess, String tlv) {
        callback.notifyFlagStringB(isSuccess, tlv);
    }

    @Override
    public final void onReturnEmvCardNumber(String cardNumber) {
        callback.notifyTextE(cardNumber);
    }

    @Override
    public final void onReturnEmvLoadLog(String[] logTags) {
    }

    @Override
    public final void onReturnEmvReport(String emvReport) {
        callback.notifyTextF(emvReport);
    }

    @Override
    public final void onReturnEmvReportList(Hashtable emvReportList) {
        callback.notifyTableC(emvReportList);
    }

    @Override
    public final void onReturnEmvTransactionLog(String[] logTags) {
    }

    @Override
    public final void onReturnEncryptDataResult(boolean isSuccess, Hashtable encryptedData) {
        callback.notifyFlagTableB(isSuccess, encryptedData);
    }

    @Override
    public final void onReturnEncryptPinResult(Hashtable info) {
        callback.notifyTableD(info);
    }

    @Override
    public final void onReturnKsn(Hashtable ksn) {
        callback.notifyTableE(ksn);
    }

    @Override
    public final void onReturnNfcDataResult(NfcDataExchangeStatus status, String tlv, int length) {
    }

    @Override
    public final void onReturnPowerOffIccResult(boolean isSuccess) {
        callback.notifyFlagI(isSuccess);
    }

    @Override
    public final void onReturnPowerOffNfcResult(boolean isSuccess) {
    }

    @Override
    public final void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLength) {
        // The key names "ksn", "atr" and "atrLength" form the contract with whatever reads this
        // table from notifyFlagTableF. The ATR length is stored as a decimal string.
        Hashtable table = new Hashtable<>();
        table.put("ksn", ksn);
        table.put("atr", atr);
        table.put("atrLength", String.valueOf(atrLength));
        callback.notifyFlagTableF(isSuccess, table);
    }

    @Override
    public final void onReturnPowerOnNfcResult(boolean isSuccess, String atr, int atrLength) {
    }

    @Override
    public final void onReturnReadTerminalSettingResult(TerminalSettingStatus status, String data) {
        // Status conversion is left to EnumMapper.toTerminalSettingResult, while the data string
        // is passed through unchanged.
        callback.notifyTypeTString(EnumMapper.toTerminalSettingResult(status), data);
    }

    @Override
    public final void onReturnReversalData(String tlv) {
        callback.notifyTextG(tlv);
    }

    @Override
    public final void onReturnStartEmvResult(StartEmvResult result, String atr) {
    }

    @Override
    public final void onReturnTransactionLog(String tlv) {
    }

    @Override
    public final void onReturnTransactionResult(TransactionResult transactionResult) {
        callback.notifyTypeS(EnumMapper.toTransactionResult(transactionResult));
    }

    @Override
    public final void onReturnTransactionResult(TransactionResult transactionResult, Hashtable decodeData) {
        // Both overloads report only the mapped result. The decodeData in this overload is
        // dropped.
        callback.notifyTypeS(EnumMapper.toTransactionResult(transactionResult));
    }

    @Override
    public final void onReturnUpdateCAPKResult(boolean isSuccess) {
        callback.notifyFlagJ(isSuccess);
    }

    @Override
    public final void onReturnUpdateTerminalSettingResult(TerminalSettingStatus status) {
        callback.notifyTypeW(EnumMapper.toTerminalSettingResult(status));
    }

    @Override
    public final void onReturnViposBatchExchangeApduResult(Hashtable results) {
        callback.notifyTableF(results);
    }

    @Override
    public final void onReturnViposExchangeApduResult(String tlv) {
        callback.notifyTextH(tlv);
    }

    @Override
    public final void onReversalDataDetected() {
    }

    @Override
    public final void onWaitingForCard(CheckCardMode checkCardMode) {
        BBDeviceController.CardInputMode mapped = null;
        if (checkCardMode != null) {
            // Only four card modes are mapped; any other mode, or a null mode, reaches
            // notifyCheckCardMode as null.
            switch (EnumMapper.access$600()[checkCardMode.ordinal()]) {
                case 1:
                    mapped = BBDeviceController.CardInputMode.SWIPE;
                    break;
                case 2:
                    mapped = BBDeviceController.CardInputMode.INSERT;
                    break;
                case 3:
                    mapped = BBDeviceController.CardInputMode.TAP;
                    break;
                case 4:
                    mapped = BBDeviceController.CardInputMode.SWIPE_OR_INSERT;
                    break;
                default:
                    break;
            }
        }
        callback.notifyCheckCardMode(mapped);
    }

    @Override
    public final void onUsbConnected() {
    }

    @Override
    public final void onUsbDisconnected() {
    }

}
