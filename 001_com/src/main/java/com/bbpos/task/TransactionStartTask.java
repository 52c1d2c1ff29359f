/*
 * Starts a transaction in one of two ways. With no session open it builds a raw payload of a
 * header byte and a start-type byte, then extends it according to which of three markers occur in
 * the last device response, sending command 0x86 without an online message and 0x87 with one. With
 * a session open it gathers the non-null settings into a Hashtable and calls
 * swipeDevice.startTransaction. Both paths read the static amount, currency and transaction-type
 * fields and reset them after encoding them, so a pending amount is consumed by a single start.
 */
package com.bbpos.task;

import com.bbpos.app.controller.SwipeReader.CheckCardMode;
import com.bbpos.app.controller.SwipeReader.EmvOption;
import com.bbpos.app.controller.SwipeReader.TransactionType;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class TransactionStartTask implements Runnable {
    private EmvSwipeController2 device;
    /**
     * Card input mode, used only on the session path, where TypeMapper.toInputMode maps it.
     */
    private CardMode listener;
    /**
     * On the raw path START writes 0x00 as the second payload byte and any other value writes
     * 0x01; on the session path it is mapped by TypeMapper.toInitType.
     */
    private EmvStartOption startType;
    /**
     * The timeouts and terminal time reach only the session path; orderId and randomNumber also
     * reach the raw payload as hex.
     */
    private String terminalTime;
    private String checkCardTimeout;
    private String setAmountTimeout;
    private String selectApplicationTimeout;
    private String finalConfirmTimeout;
    private String onlineProcessTimeout;
    private String pinEntryTimeout;
    private String orderId;
    private String randomNumber;
    /**
     * Only six enc* keys are copied from this table, and only on the session path; it must be
     * non-null there because it is read without a check.
     */
    private Hashtable extraOptions;
    /**
     * Raw path only: when non-null its bytes follow the header and start byte, and the frame is
     * sent as command 0x87.
     */
    private byte[] onlineMessage;
    /**
     * Five values sent as 16-bit big-endian pairs; a negative paramOne omits all five.
     */
    private int paramOne, paramTwo, paramThree, paramFour, paramFive;
    /**
     * Passed to the session path as enableDisplayText when non-null.
     */
    private Object enableDisplayText;

    /**
     * Stores every argument unchanged; nothing is checked until run.
     */
    TransactionStartTask(EmvSwipeController2 outer, EmvStartOption pinType,
                         CardMode inputMode, String termTime,
                         String checkTimeout, String amtTimeout,
                         String appSelectTimeout, String finalTimeout,
                         String processTimeout, String pinTimeout,
                         String refId, String token, Object displayFlag,
                         Hashtable configOpts,
                         byte[] onlinePayload, int valA, int valB, int valC, int valD, int valE) {
        this.device = outer;
        this.startType = pinType;
        this.listener = inputMode;
        this.terminalTime = termTime;
        this.checkCardTimeout = checkTimeout;
        this.setAmountTimeout = amtTimeout;
        this.selectApplicationTimeout = appSelectTimeout;
        this.finalConfirmTimeout = finalTimeout;
        this.onlineProcessTimeout = processTimeout;
        this.pinEntryTimeout = pinTimeout;
        this.orderId = refId;
        this.randomNumber = token;
        this.enableDisplayText = displayFlag;
        this.extraOptions = configOpts;
        this.onlineMessage = onlinePayload;
        this.paramOne = valA; this.paramTwo = valB;
        this.paramThree = valC; this.paramFour = valD;
        this.paramFive = valE;
    }

    public void run() {
        // Nothing is built or sent unless ensureResponse passes.
        if (!device.ensureResponse()) {
            return;
        }
        boolean result;
        if ((!EmvSwipeController2.sessionOpen)) {
            EmvSwipeController2.responseTracker.clear();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Every raw payload begins with AudioConfig.HEADER followed by the start-type byte,
            // e.g. START gives HEADER, 0x00.
            baos.write(AudioConfig.HEADER);

            if (startType == EmvStartOption.START) {
                baos.write(0x00);
            } else {
                baos.write(0x01);
            }

            // the payload layout depends on markers found in the last device response
            if (EmvSwipeController2.searchKeyword(EmvSwipeController2.responseData, FrameCodec.hexToBytes("070963")) < 0)
            {
                // No 070963 marker in responseData (searchKeyword below zero): writeEncryptedTags1
                // gets the online message, and only the header and start byte go out as command
                // 0x86.
                EmvSwipeController2.writeEncryptedTags1(onlineMessage);

                result = device.sendCommand(new Frame((byte) 0x86,
                    baos.toByteArray()));
            } else if (EmvSwipeController2.searchKeyword(EmvSwipeController2.responseData, FrameCodec.hexToBytes("070963")) >= 0 &&
                EmvSwipeController2.searchKeyword(EmvSwipeController2.responseData, FrameCodec.hexToBytes("070B61")) < 0)
            {
                // 070963 present but not 070B61: without an online message the two-byte payload is
                // sent as 0x86; with one, the message, a flag byte and optional auth data go out
                // as 0x87.
                if (onlineMessage == null) {
                    result = device.sendCommand(new Frame((byte) 0x86,
                        baos.toByteArray()));
                } else {
                    baos.write(onlineMessage, 0, onlineMessage.length);
                    // Flag 0x01 followed by the buildAuthData bytes when a transaction type is
                    // pending, otherwise a lone 0x00.
                    if (EmvSwipeController2.transactionType != null)
                    {
                        baos.write(0x01);
                        byte[] authData = device.buildAuthData();
                        baos.write(authData, 0, authData.length);

                        // The pending amount fields are cleared after being encoded so the next
                        // start does not send them again; this path also clears
                        // transactionEverSucceeded.
                        EmvSwipeController2.amount = "0";
                        EmvSwipeController2.cashbackAmount = "0";
                        EmvSwipeController2.transactionType = null;
                        EmvSwipeController2.currencyCode = "";
                        EmvSwipeController2.transactionEverSucceeded = false;
                    } else {
                        baos.write(0x00);
                    }

                    result = device.sendCommand(new Frame((byte) 0x87,
                        baos.toByteArray()));
                }
            } else if (EmvSwipeController2.searchKeyword(EmvSwipeController2.responseData, FrameCodec.hexToBytes("070B61")) >= 0 &&
                EmvSwipeController2.searchKeyword(EmvSwipeController2.responseData, FrameCodec.hexToBytes("070B63")) < 0)
            {
                // 070B61 present but not 070B63: same layout as the branch above, except that with
                // an online message the five parameters follow the flag and auth data.
                if (onlineMessage == null) {
                    EmvSwipeController2.writeEncryptedTags1(onlineMessage);

                    result = device.sendCommand(new Frame((byte) 0x86,
                        baos.toByteArray()));
                } else {
                    baos.write(onlineMessage, 0, onlineMessage.length);
                    if (EmvSwipeController2.transactionType != null)
                    {
                        baos.write(0x01);
                        byte[] authData = device.buildAuthData();
                        baos.write(authData, 0, authData.length);

                        EmvSwipeController2.amount = "0";
                        EmvSwipeController2.cashbackAmount = "0";
                        EmvSwipeController2.transactionType = null;
                        EmvSwipeController2.currencyCode = "";
                        EmvSwipeController2.transactionEverSucceeded = false;
                    } else {
                        baos.write(0x00);
                    }

                    // Each value keeps its low 16 bits, high byte first: 300 gives 0x01 0x2C and
                    // 70000 gives 0x11 0x70.
                    if (paramOne >= 0) {
                        baos.write((paramOne >> 8) & 0xff);
                        baos.write(paramOne & 0xff);
                        baos.write((paramTwo >> 8) & 0xff);
                        baos.write(paramTwo & 0xff);
                        baos.write((paramThree >> 8) & 0xff);
                        baos.write(paramThree & 0xff);
                        baos.write((paramFour >> 8) & 0xff);
                        baos.write(paramFour & 0xff);
                        baos.write((paramFive >> 8) & 0xff);
                        baos.write(paramFive & 0xff);
                    }

                    result = device.sendCommand(new Frame((byte) 0x87,
                        baos.toByteArray()));
                }
            } else if (EmvSwipeController2.searchKeyword(EmvSwipeController2.responseData, FrameCodec.hexToBytes("070B63")) >= 0)
            {
                // 070B63 present: the longest layout, which also appends orderId and randomNumber
                // after the parameters.
                if (onlineMessage == null) {
                    EmvSwipeController2.writeEncryptedTags1(onlineMessage);

                    // Without an online message the parameters follow the start byte directly.
                    if (paramOne >= 0) {
                        baos.write((paramOne >> 8) & 0xff);
                        baos.write(paramOne & 0xff);
                        baos.write((paramTwo >> 8) & 0xff);
                        baos.write(paramTwo & 0xff);
                        baos.write((paramThree >> 8) & 0xff);
                        baos.write(paramThree & 0xff);
                        baos.write((paramFour >> 8) & 0xff);
                        baos.write(paramFour & 0xff);
                        baos.write((paramFive >> 8) & 0xff);
                        baos.write(paramFive & 0xff);
                    }

                    // Each hex string is sent as a length byte and its bytes, e.g. "A1B2" becomes
                    // 0x02 0xA1 0xB2; null sends a single 0x00. The length byte keeps only the low
                    // 8 bits of the count.
                    if (orderId != null) {
                        byte[] orderIdBytes = FrameCodec.hexToBytes(orderId);
                        baos.write(orderIdBytes.length);
                        baos.write(orderIdBytes, 0, orderIdBytes.length);
                    } else {
                        baos.write(0x00);
                    }
                    if (randomNumber != null) {
                        byte[] randomNumberBytes = FrameCodec.hexToBytes(randomNumber);
                        baos.write(randomNumberBytes.length);
                        baos.write(randomNumberBytes, 0, randomNumberBytes.length);
                    } else {
                        baos.write(0x00);
                    }

                    result = device.sendCommand(new Frame((byte) 0x86,
                        baos.toByteArray()));
                } else {
                    baos.write(onlineMessage, 0, onlineMessage.length);
                    if (EmvSwipeController2.transactionType != null) {
                        baos.write(0x01);
                        byte[] authData = device.buildAuthData();
                        baos.write(authData, 0, authData.length);

                        EmvSwipeController2.amount = "0";
                        EmvSwipeController2.cashbackAmount = "0";
                        EmvSwipeController2.transactionType = null;
                        EmvSwipeController2.currencyCode = "";
                        EmvSwipeController2.transactionEverSucceeded = false;
                    } else {
                        baos.write(0x00);
                    }
                    // With an online message an extra 0x00 sits between the auth section and the
                    // parameters, unlike the 070B61 layout.
                    baos.write(0x00);
                    if (paramOne >= 0) {
                        baos.write((paramOne >> 8) & 0xff);
                        baos.write(paramOne & 0xff);
                        baos.write((paramTwo >> 8) & 0xff);
                        baos.write(paramTwo & 0xff);
                        baos.write((paramThree >> 8) & 0xff);
                        baos.write(paramThree & 0xff);
                        baos.write((paramFour >> 8) & 0xff);
                        baos.write(paramFour & 0xff);
                        baos.write((paramFive >> 8) & 0xff);
                        baos.write(paramFive & 0xff);
                    }
                    if (orderId != null) {
                        byte[] orderIdBytes = FrameCodec.hexToBytes(orderId);
                        baos.write(orderIdBytes.length);
                        baos.write(orderIdBytes, 0, orderIdBytes.length);
                    } else {
                        baos.write(0x00);
                    }
                    if (randomNumber != null) {
                        byte[] randomNumberBytes = FrameCodec.hexToBytes(randomNumber);
                        baos.write(randomNumberBytes.length);
                        baos.write(randomNumberBytes, 0, randomNumberBytes.length);
                    } else {
                        baos.write(0x00);
                    }
                    result = device.sendCommand(new Frame((byte) 0x87,
                        baos.toByteArray()));
                }
            } else {
                device.postError(ErrorCode.UNKNOWN);
                return;
            }

        }else {
            // Session path: Hashtable rejects null values, so each optional setting is added only
            // when non-null.
            Hashtable cmdData = new Hashtable();

            EmvOption modeForCountry;
            // A start type or input mode with no mapping is left out rather than rejected.
            if ((modeForCountry = TypeMapper.toInitType(this.startType)) != null)
                cmdData.put("emvOption", modeForCountry);

            CheckCardMode checkCardMode;
            if ((checkCardMode = TypeMapper.toInputMode(this.listener)) != null)
                cmdData.put("checkCardMode", checkCardMode);

            if (this.terminalTime != null)
                cmdData.put("terminalTime", this.terminalTime);
            if (this.checkCardTimeout != null)
                cmdData.put("checkCardTimeout", this.checkCardTimeout);
            if (this.setAmountTimeout != null)
                cmdData.put("setAmountTimeout", this.setAmountTimeout);
            if (this.selectApplicationTimeout != null)
                cmdData.put("selectApplicationTimeout", this.selectApplicationTimeout);
            if (this.finalConfirmTimeout != null)
                cmdData.put("finalConfirmTimeout", this.finalConfirmTimeout);
            if (this.onlineProcessTimeout != null)
                cmdData.put("onlineProcessTimeout", this.onlineProcessTimeout);
            if (this.pinEntryTimeout != null)
                cmdData.put("pinEntryTimeout", this.pinEntryTimeout);
            if (this.orderId != null)
                cmdData.put("orderID", this.orderId);
            if (this.randomNumber != null)
                cmdData.put("randomNumber", this.randomNumber);
            if (this.enableDisplayText != null)
                cmdData.put("enableDisplayText", this.enableDisplayText);

            // A pending transaction type must map; an unmappable one posts INPUT_INVALID and
            // returns before startTransaction, leaving the pending amount fields set.
            if (EmvSwipeController2.transactionType != null) {
                TransactionType transactionType2 = TypeMapper.toTransactionType(EmvSwipeController2.transactionType);

                if (transactionType2 == null) {
                    device.postError(ErrorCode.INPUT_INVALID);
                    return;
                }
                cmdData.put("transactionType", transactionType2);
                cmdData.put("currencyCode", EmvSwipeController2.currencyCode);
                cmdData.put("amount", EmvSwipeController2.amount);
                cmdData.put("cashbackAmount", EmvSwipeController2.cashbackAmount);

                // Cleared only after being copied, so one start consumes them; unlike the raw
                // path, transactionEverSucceeded is left untouched here.
                EmvSwipeController2.amount = "0";
                EmvSwipeController2.cashbackAmount = "0";
                EmvSwipeController2.transactionType = null;
                EmvSwipeController2.currencyCode = "";
            }

            // Only these six keys are forwarded; any other entries in extraOptions are ignored.
            if (this.extraOptions.containsKey("encOnlineMessageTags"))
                cmdData.put("encOnlineMessageTags", this.extraOptions.get("encOnlineMessageTags"));
            if (this.extraOptions.containsKey("encBatchDataTags"))
                cmdData.put("encBatchDataTags", this.extraOptions.get("encBatchDataTags"));
            if (this.extraOptions.containsKey("encReversalDataTags"))
                cmdData.put("encReversalDataTags", this.extraOptions.get("encReversalDataTags"));
            if (this.extraOptions.containsKey("encPinKey"))
                cmdData.put("encPinKey", this.extraOptions.get("encPinKey"));
            if (this.extraOptions.containsKey("encDataKey"))
                cmdData.put("encDataKey", this.extraOptions.get("encDataKey"));
            if (this.extraOptions.containsKey("encMacKey"))
                cmdData.put("encMacKey", this.extraOptions.get("encMacKey"));
            EmvSwipeController2.swipeDevice.startTransaction(cmdData);
            // Returns directly because this path produces no send result to check.
            return;
        }

        // Reached only from the raw path: a false send result posts DEVICE_BUSY.
        if (!result) {
            device.postError(ErrorCode.DEVICE_BUSY);
            return;
        }
    }
}
