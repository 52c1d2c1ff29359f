/*
 * Turns callbacks from the BBPOS EmvSwipeController into core events for the Walker reader and
 * fills in the Walker's sale. Connecting runs through onDevicePlugged, isDeviceHere, onDeviceHere
 * and getDeviceInfo to onReturnDeviceInfo, which stores the info and reports the device connected.
 * A card check ends in onReturnCheckCardResult, which starts EMV for a chip, reschedules the
 * check, or builds swipe track data. EMV then reaches onRequestSetAmount and
 * onRequestOnlineProcess, which assembles the TLV string and sends the sale. All state lives in
 * Walker fields such as transactionActive, chances, fallback, contactless and deviceInfoMap.
 */
package com.elvevo.core;

import android.os.Handler;

import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class WalkerEventListener implements EmvSwipeController.EmvSwipeControllerListener {

    /**
     * The only field. CheckCardTask also reaches the reader controller through it.
     */
    final Walker walker;

    WalkerEventListener(Walker walker) {
        this.walker = walker;
    }

    /**
     * Sends only a message; the transaction state is left as it is.
     */
    @Override
    public void onBatteryLow(EmvSwipeController.BatteryStatus batteryStatus) {
        CoreLogger.getInstance().log("Walker onBatteryLow ");
        walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.BATTERY_LOW);
    }

    /**
     * A true answer requests device info, and the reply in onReturnDeviceInfo completes the
     * connection. A false answer is reported as WRONG_DEVICE.
     */
    @Override
    public void onDeviceHere(boolean isHere) {
        CoreLogger.getInstance().log("Walker onDeviceHere : " + isHere);
        if (isHere) {
            walker.emvController.getDeviceInfo();
        } else {
            walker.sendEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.WRONG_DEVICE);
        }
    }

    /**
     * Clearing transactionActive first makes later display-text and transaction-result callbacks
     * ignore this sale. When the reader's error name resolves to a CoreDeviceError, that error
     * goes out with the reader message. Otherwise a generic TRANSACTION_ERROR is sent without it.
     */
    @Override
    public void onError(EmvSwipeController.Error error, String message) {
        CoreLogger.getInstance().log("Walker onError " + error.name() + " " + message);
        walker.transactionActive = false;
        CoreDeviceError coreError = (CoreDeviceError) Dispatcher.getInstance().findEnumByName(CoreDeviceError.APDU_ERROE, error.name());
        if (coreError != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("error", coreError);
            map.put("message", message);
            Dispatcher.getInstance().sendEventWithMap(EventType.ERROR_DEVICE, map);
        } else {
            walker.sendEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TRANSACTION_ERROR);
        }
    }

    /**
     * Logs only. The KSNs used in a sale come from the swipe details and the decoded TLV instead.
     */
    @Override
    public void onReturnKsn(Hashtable<String, String> decodeData) {
        CoreLogger.getInstance().log("Walker onReturnKsn ");
    }

    /**
     * Ignored until the controller exists. isDeviceHere starts the handshake that is answered in
     * onDeviceHere.
     */
    @Override
    public void onDevicePlugged() {
        if (walker.emvController != null) {
            CoreLogger.getInstance().log("Walker onDevicePlugged ");
            walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_CONNECTED);
            walker.emvController.isDeviceHere();
        }
    }

    /**
     * Clearing deviceInfoMap means onRequestOnlineProcess needs a fresh onReturnDeviceInfo before
     * it can add DF79 and DF78. AndroidPluginManager.handle drops its connected plugin on this
     * DEVICE_DISCONNECTED type.
     */
    @Override
    public void onDeviceUnplugged() {
        CoreLogger.getInstance().log("Walker onDeviceUnplugged ");
        walker.deviceInfoMap = null;
        walker.sendEvent(EventType.DEVICE_DISCONNECTED, "device", DeviceEnum.WALKER);
    }

    @Override
    public void onNoDeviceDetected() {
        CoreLogger.getInstance().log("Walker onNoDeviceDetected ");
        walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_NOT_CONNECTED);
    }

    @Override
    public void onPowerDown() {
        CoreLogger.getInstance().log("Walker onPowerDown ");
    }

    @Override
    @Deprecated
    public void onRequestAdviceProcess(String tlv) {
        CoreLogger.getInstance().log("Walker onRequestAdviceProcess ");
    }

    @Override
    public void onRequestCheckServerConnectivity() {
        CoreLogger.getInstance().log("Walker onRequestCheckServerConnectivity ");
        walker.emvController.sendServerConnectivity(walker.isNetworkAvailable());
    }

    @Override
    public void onRequestClearDisplay() {
        CoreLogger.getInstance().log("Walker onRequestClearDisplay ");
    }

    /**
     * The reader's display text is matched to a CoreMessage by name. It is forwarded only while a
     * transaction is active, so prompts outside a sale or after an error are dropped.
     * TRANSACTION_TERMINATED also ends the sale with TRANSACTION_ERROR.
     */
    @Override
    public void onRequestDisplayText(EmvSwipeController.DisplayText displayText) {
        CoreLogger.getInstance().log("Walker onRequestDisplayText " + displayText.name());
        CoreMessage coreMessage = (CoreMessage) Dispatcher.getInstance().findEnumByName(CoreMessage.AMOUNT, displayText.name());
        if (coreMessage != null && walker.transactionActive) {
            CoreLogger.getInstance().log("Walker displayText message " + coreMessage);
            walker.sendEvent(EventType.USER_MESSAGES, "message", coreMessage);
            if (coreMessage.equals(CoreMessage.TRANSACTION_TERMINATED)) {
                walker.transactionActive = false;
                walker.sendEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TRANSACTION_ERROR);
            }
        }
    }

    /**
     * Confirms with true at once, without asking the user.
     */
    @Override
    public void onRequestFinalConfirm() {
        walker.emvController.sendFinalConfirmResult(true);
        CoreLogger.getInstance().log("Walker onRequestFinalConfirm ");
        walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_ACCEPTED);
    }

    /**
     * Three outcomes. A chip is read by starting EMV in INSERT mode. A chip that cannot be read
     * arms a retry. A swipe with details is checked and turned into track data for a signature
     * sale.
     */
    @Override
    public void onReturnCheckCardResult(EmvSwipeController.CheckCardResult checkCardResult, Hashtable<String, String> cardDetails) {
        CoreLogger.getInstance().log("Walker Check card result : " + checkCardResult);
        if (checkCardResult == EmvSwipeController.CheckCardResult.ICC) {
            CoreLogger.getInstance().log("Walker ICC Detected ");
            walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_DETECTED);
            walker.startEmvTransaction(EmvSwipeController.CheckCardMode.INSERT);
        } else if (checkCardResult == EmvSwipeController.CheckCardResult.NOT_ICC) {
            // A chip that cannot be read gets two more tries, inserted again or swiped as a
            // fallback; the third failure ends the sale.
            if (walker.chances == 2) {
                walker.sendEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.INVALID_CARD);
                return;
            }
            walker.chances++;
            walker.fallback = true;
            walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.REINSERT_OR_SWIPE);
            scheduleCardCheck();
        } else if (cardDetails != null) {
            // The empty TrackData is attached to the sale before the service-code check and is
            // filled in only if the swipe is accepted.
            TrackData trackData = new TrackData();
            PaymentMethod paymentMethod = new PaymentMethod();
            paymentMethod.setTrack2(trackData);
            walker.sale.setPaymentMethod(paymentMethod);
            CoreLogger.getInstance().log("Walker cardDetails is not empty ");
            walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_SWIPE_DETECTED);
            //Service code 2 or 6 denotes ICC; after a failed chip read it may be swiped.

            String serviceCode = cardDetails.get("serviceCode");
            // fallback is set only by the NOT_ICC branch above. So a first swipe of a chip card is
            // refused, and the check restarts after two seconds.
            if ((serviceCode.charAt(0) == '2' || serviceCode.charAt(0) == '6') && !walker.fallback) {
                walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_REQUIRES_CHIP_READ);
                scheduleCardCheck();
                return;
            }
            // A swipe is a fallback only after a chip read failed in this sale. The ksn, encTrack2
            // and maskedPAN entries are needed; a missing one throws a NullPointerException.
            trackData.setKsn(cardDetails.get("ksn").toUpperCase());
            trackData.setFallback(Boolean.valueOf(walker.fallback));
            trackData.setCardHolderName(cardDetails.get("cardholderName"));
            trackData.setEncryptedData(cardDetails.get("encTrack2").toUpperCase());
            CoreLogger.getInstance().log("Walker Encrypted Track From Swipe received");

            // The brand is detected from the masked PAN before its masking character is changed.
            trackData.setCardType(Dispatcher.getInstance().detectCardBrand(cardDetails.get("maskedPAN")));
            walker.sale.setCardHolderName(cardDetails.get("cardholderName"));
            // The reader masks with 'X' and the sale stores '*'. For example, "4111XXXXXXXX1111"
            // becomes "4111********1111".
            walker.sale.setMaskedPan(cardDetails.get("maskedPAN").replace('X', '*'));
            // A swipe always needs a signature, so the sale goes out as SIGNATURE_REQUIRED and not
            // as SALE.
            walker.sale.setTransactionType("swipeSig");
            walker.sale.setExpiryDate(cardDetails.get("expiryDate"));
            walker.sendEvent(EventType.SIGNATURE_REQUIRED, "sale", walker.sale);
        } else {
            // No chip result and no card details means the swipe produced nothing usable.
            CoreLogger.getInstance().log("Walker cardDetails is empty ");
            walker.sendEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.SWIPE_FAILED);
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. After 2000 ms, CheckCardTask restarts the swipe-or-insert check with a 120 second
     * timeout.
     */
    private void scheduleCardCheck() {
        new Handler().postDelayed(new CheckCardTask(this), 2000L);
    }

    @Override
    public void onOnlineProcessDataDetected() {
        CoreLogger.getInstance().log("Walker onOnlineProcessDataDetected ");
    }

    @Override
    public void onBatchDataDetected() {
        CoreLogger.getInstance().log("Walker onBatchDataDetected ");

    }

    @Override
    public void onReversalDataDetected() {
        CoreLogger.getInstance().log("Walker onReversalDataDetected ");

    }

    /**
     * decodeTlv gives a map keyed by lower-case hex tags plus names such as maskedPAN and
     * onlineMessageKsn. A new PaymentMethod holding the EmvTlv replaces any earlier one on the
     * sale.
     */
    @Override
    public void onRequestOnlineProcess(String data) {
        Hashtable<String, String> tlvDecoded = EmvSwipeController.decodeTlv(data);
        Set set = tlvDecoded.entrySet();
        Iterator entries = set.iterator();
        CoreLogger.getInstance().log("Walker TLV string received");
        EmvTlv tlv = new EmvTlv();
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setEmvTlv(tlv);
        walker.sale.setPaymentMethod(paymentMethod);

        // Hashtable order is not tag order, so the 9f06 and 9f42 entries that buildTlv prepends
        // can end up in either order.
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();

            //Customer name
            if (key.equals("5f20")) {
                walker.sale.setCardHolderName(hexToAscii(value));
            } else if (key.equals("maskedPAN")) {
                // The reader pads the masked PAN with 'f', and each 'f' becomes '*'.
                walker.sale.setMaskedPan(value.replace("f", "*"));
                tlv.setCardType(Dispatcher.getInstance().detectCardBrand(value));
            } else if (key.equals("5f24")) {
                walker.sale.setExpiryDate(value.substring(0, 4));
            } else if (key.equals("onlineMessageKsn")) {
                tlv.setKsn(value);
            } else if (key.equals("4f")) {
                walker.sale.setAid(value);
                data = buildTlv(data, "9f06", value);
            } else if (key.equals("9f1a")) {
                data = buildTlv(data, "9f42", value);
            } else if (key.equals("9f26")) {
                walker.sale.setArqc(value);
            }
        }
        // The reader's CSN and PIN KSN (their first 7 bytes) go in front as DF79 and DF78.
        data = buildTlv(data, "DF79", walker.deviceInfoMap.get("csn").substring(0, 14));
        data = buildTlv(data, "DF78", walker.deviceInfoMap.get("pinKsn").substring(0, 14));
        tlv.setTlvString(data);

        // A contactless sale goes straight out as a SALE with "nfcSig". A chip sale waits for a
        // signature with "emvSig".
        if (walker.contactless) {
            walker.sale.setTransactionType("nfcSig");
            walker.sendEvent(EventType.SALE, "sale", walker.sale);
        } else {
            walker.sale.setTransactionType("emvSig");
            walker.sendEvent(EventType.SIGNATURE_REQUIRED, "sale", walker.sale);
        }
    }

    /**
     * Prepends name, length and value to data. The length is the value's byte count,
     * value.length()/2, written in lower-case hex and padded to two digits. For example, "DF79"
     * with 14 hex digits gives 7, then "07", then "DF7907" + value + data.
     */
    private String buildTlv(String data, String name, String value) {
        StringBuilder sb = new StringBuilder(Integer.toHexString(value.length() / 2));
        if (sb.length() < 2) sb.insert(0, '0');
        sb.insert(0, name);
        sb.append(value);
        sb.append(data);
        return sb.toString();
    }

    @Override
    @Deprecated
    public void onRequestPinEntry() {

    }

    @Override
    @Deprecated
    public void onRequestReferProcess(String message) {

    }

    /**
     * The reader waits for a choice from the list, which is sent on as SELECT_APPLICATION_REQUIRED
     * for another component to answer.
     */
    @Override
    public void onRequestSelectApplication(ArrayList<String> applicationList) {
        CoreLogger.getInstance().log("Walker onRequestSelectApplication ");
        Dispatcher.getInstance().sendEventWithValue(EventType.SELECT_APPLICATION_REQUIRED, "applications", applicationList);
    }

    /**
     * The sale and its amount must be set before the reader asks. The amount goes out as its
     * toString text.
     */
    @Override
    public void onRequestSetAmount() {
        String amount = walker.sale.getAmount().getAmount().toString();
        // The amount is sent with a cashback of "0", the currency code 978 for euro sales and 840
        // otherwise, and the transaction type GOODS.
        String currencyCode = walker.sale.getAmount().getCurrency().equals(Currency.EUR) ? "978" : "840";
        walker.emvController.setAmount(amount, "0", currencyCode, EmvSwipeController.TransactionType.GOODS);
        CoreLogger.getInstance().log("Walker onRequestSetAmount Currency " + currencyCode + "  Amount : " + amount);
    }

    @Override
    public void onRequestTerminalTime() {
        CoreLogger.getInstance().log("Walker onRequestTerminalTime ");
    }

    @Override
    public void onReturnApduResult(boolean isSuccess, String apduResult, int apduResultLength) {
        CoreLogger.getInstance().log("Walker onReturnApduResult ");
    }

    @Override
    public void onReturnApduResultWithPkcs7Padding(boolean isSuccess, String tlvResultWithPadding) {
        CoreLogger.getInstance().log("Walker onReturnApduResultWithPkcs7Padding ");
    }

    @Override
    public void onReturnBatchData(String tlv) {
        CoreLogger.getInstance().log("Walker onReturnBatchData ");
    }

    @Override
    public void onReturnCancelCheckCardResult(boolean isSuccess) {
        CoreLogger.getInstance().log("Walker onReturnCancelCheckCardResult ");
    }

    /**
     * The stored map supplies csn and pinKsn to onRequestOnlineProcess. nfcSupport is overwritten
     * only when the reader reports it, so an earlier value survives. The connected notice comes
     * last, after the map is in place.
     */
    @Override
    public void onReturnDeviceInfo(Hashtable<String, String> decodeData) {
        CoreLogger.getInstance().log("Walker onReturnDeviceInfo ");
        walker.deviceInfoMap = decodeData;
        if (decodeData.get("isSupportedNfc") != null)
            walker.nfcSupport = decodeData.get("isSupportedNfc");

        walker.notifyDeviceConnected();
    }

    /**
     * Reads two hex digits per character, so "4a4f" gives 'J' and 'O', or "JO". An odd-length
     * string makes the last substring throw StringIndexOutOfBoundsException.
     */
    protected String hexToAscii(String hexStr) {
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < hexStr.length(); i += 2) {
            output.append((char) Integer.parseInt(hexStr.substring(i, i + 2), 16));
        }

        return output.toString();
    }

    @Override
    public void onReturnEmvCardDataResult(boolean success, String cardData) {
        CoreLogger.getInstance().log("Walker onReturnEmvCardDataResult ");
    }

    @Override
    public void onReturnNfcDataResult(EmvSwipeController.NfcDataExchangeStatus nfcDataExchangeStatus, String tlv, int tlvLength) {
        CoreLogger.getInstance().log("Walker onReturnNfcDataResult ");
    }

    @Override
    public void onReturnPowerOffIccResult(boolean isSuccess) {
        CoreLogger.getInstance().log("Walker onReturnPowerOffIccResult ");
    }

    @Override
    public void onReturnPowerOffNfcResult(boolean isSuccess) {
        CoreLogger.getInstance().log("Walker onReturnPowerOffNfcResult ");
    }

    @Override
    public void onReturnPowerOnIccResult(boolean isSuccess, String info, String tlv, int atrLength) {
        CoreLogger.getInstance().log("Walker onReturnPowerOnIccResult ");
    }

    @Override
    public void onReturnPowerOnNfcResult(boolean isSuccess, String tlv, int atrLength) {
        CoreLogger.getInstance().log("Walker onReturnPowerOnNfcResult ");
    }

    @Override
    public void onReturnReadTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus, String tlv) {
        CoreLogger.getInstance().log("Walker terminalSettingStatus " + tlv);
    }

    @Override
    public void onReturnReversalData(String tlv) {
        CoreLogger.getInstance().log("Walker onReturnReversalData " + tlv);
    }

    @Override
    public void onReturnStartEmvResult(EmvSwipeController.StartEmvResult startEmvResult, String tlv) {
        CoreLogger.getInstance().log("Walker onReturnStartEmvResult " + tlv);
    }

    @Override
    @Deprecated
    public void onReturnTransactionLog(String tlv) {
        CoreLogger.getInstance().log("Walker onReturnTransactionLog " + tlv);
    }

    /**
     * Logs only. The outcome is acted on in the two-argument overload below.
     */
    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult) {
        CoreLogger.getInstance().log("Walker onReturnTransactionResult " + transactionResult.toString());
    }

    @Override
    public void onReturnUpdateTerminalSettingResult(EmvSwipeController.TerminalSettingStatus terminalSettingStatus) {
        CoreLogger.getInstance().log("Walker onReturnUpdateTerminalSettingResult ");
    }

    @Override
    public void onRequestVerifyID(String message) {
        CoreLogger.getInstance().log("Walker onRequestVerifyID : " + message);
    }

    @Override
    public void onReturnEmvCardNumber(String cardNumber) {
        CoreLogger.getInstance().log("Walker onReturnEmvCardNumber ");
    }

    /**
     * Only a decline or failure during an active transaction is reported; APPROVED leaves
     * transactionActive unchanged. The error is resolved by name as in onError but sent without a
     * message. Clearing the flag afterwards makes any repeated result a no-op.
     */
    @Override
    public void onReturnTransactionResult(EmvSwipeController.TransactionResult transactionResult, Hashtable<String, String> transactionInfo) {
        CoreLogger.getInstance().log("Walker onReturnTransactionResult : " + transactionResult);
        if (walker.transactionActive && transactionResult != EmvSwipeController.TransactionResult.APPROVED) {
            CoreDeviceError coreError = (CoreDeviceError) Dispatcher.getInstance().findEnumByName(CoreDeviceError.APDU_ERROE, transactionResult.name());
            if (coreError != null) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("error", coreError);
                Dispatcher.getInstance().sendEventWithMap(EventType.ERROR_DEVICE, map);
            } else {
                walker.sendEvent(EventType.ERROR_DEVICE, "error", CoreDeviceError.TRANSACTION_ERROR);
            }
            walker.transactionActive = false;
        }
    }

    @Override
    public void onReturnViposBatchExchangeApduResult(Hashtable<Integer, String> tlvResultHash) {
        CoreLogger.getInstance().log("Walker onReturnViposBatchExchangeApduResult ");
    }

    @Override
    public void onReturnViposExchangeApduResult(String tlvResult) {
        CoreLogger.getInstance().log("Walker onReturnViposExchangeApduResult ");
    }

    /**
     * In TAP mode no insert-or-swipe prompt is sent.
     */
    @Override
    public void onWaitingForCard(final EmvSwipeController.CheckCardMode checkCardMode) {
        if (!checkCardMode.equals(EmvSwipeController.CheckCardMode.TAP))
            walker.sendEvent(EventType.USER_MESSAGES, "message", CoreMessage.CARD_INSERT_SWIPE);
    }

    /**
     * From here to the end, each callback only logs its name. None of them changes Walker state or
     * sends an event.
     */
    @Override
    public void onReturnCAPKList(List<CAPK> capkList) {
        CoreLogger.getInstance().log("Walker onReturnCAPKList ");
    }

    @Override
    public void onReturnEncryptPinResult(Hashtable<String, String> decodeData) {
        CoreLogger.getInstance().log("Walker onReturnEncryptPinResult ");
    }

    @Override
    public void onReturnEncryptDataResult(boolean isSuccess, Hashtable<String, String> decodeData) {
        CoreLogger.getInstance().log("Walker onReturnEncryptDataResult ");
    }

    @Override
    public void onReturnCAPKDetail(CAPK capk) {
        CoreLogger.getInstance().log("Walker onReturnCAPKDetail ");
    }

    @Override
    public void onReturnEmvReportList(Hashtable<String, String> content) {
        CoreLogger.getInstance().log("Walker onReturnEmvReportList ");
    }

    @Override
    public void onReturnUpdateCAPKResult(boolean isSuccess) {
        CoreLogger.getInstance().log("Walker onReturnUpdateCAPKResult ");
    }

    @Override
    public void onReturnCAPKLocation(String capkLocation) {
        CoreLogger.getInstance().log("Walker onReturnCAPKLocation ");
    }

    @Override
    public void onAutoConfigError(EmvSwipeController.AutoConfigError autoConfigError) {
        CoreLogger.getInstance().log("Walker onAutoConfigError ");
    }

    @Override
    public void onAutoConfigCompleted(boolean isDefaultSettings, String message) {
        CoreLogger.getInstance().log("Walker onAutoConfigCompleted ");
    }

    @Override
    public void onAutoConfigProgressUpdate(double percentage) {
        CoreLogger.getInstance().log("Walker onAutoConfigProgressUpdate ");
    }

    @Override
    public void onReturnEmvTransactionLog(String[] transactionLog) {
        CoreLogger.getInstance().log("Walker onReturnEmvTransactionLog ");
    }

    @Override
    public void onReturnEmvLoadLog(String[] loadLog) {
        CoreLogger.getInstance().log("Walker onReturnEmvLoadLog ");
    }

    @Override
    public void onReturnEmvCardBalance(boolean success, String cardBalance) {
        CoreLogger.getInstance().log("Walker onReturnEmvCardBalance ");
    }

    @Override
    public void onReturnEmvReport(String emvReport) {
        CoreLogger.getInstance().log("Walker onReturnEmvReport ");
    }
}
