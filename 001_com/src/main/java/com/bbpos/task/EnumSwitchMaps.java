package com.bbpos.task;

import com.bbpos.app.ReaderController.AutoConfigStatus;
import com.bbpos.app.ReaderController.BatteryStatus;
import com.bbpos.app.ReaderController.CheckCardResult;
import com.bbpos.app.ReaderController.DeviceError;
import com.bbpos.app.ReaderController.DisplayText;
import com.bbpos.app.ReaderController.TransactionResult;

/**
 * Builds lookup tables once, when the class loads, that turn constants of six ReaderController
 * enums into small case numbers. Each table is indexed by a constant's ordinal and sized to its
 * enum's values() length, so every ordinal is in range. Listed constants get 1, 2, 3 and so on in
 * listing order, and every other constant reads 0. Each store sits in its own try that swallows
 * NoSuchFieldError, so a constant missing from the enum loaded at run time leaves only its own
 * entry at 0 and the rest still load.
 */
final class EnumSwitchMaps
{

    /**
     * Maps DisplayText ordinals to 1..36, e.g. WELCOME reads 28. Numbers 1 to 28 follow the
     * alphabetical order of the names, while 29 to 36 (INSERT_OR_TAP_CARD onward) simply continue
     * the sequence.
     */
    static final int displayTextMapping[];
    /**
     * Maps CheckCardResult ordinals to 1..7 in alphabetical order, e.g. ICC reads 2 and
     * TAP_CARD_DETECTED reads 7.
     */
    static final int checkCardResultMapping[];
    /**
     * Maps TransactionResult ordinals to 1..16 in alphabetical order, e.g. APPROVED reads 2; a
     * constant not listed in the static block reads 0.
     */
    static final int transactionResultMapping[];
    /**
     * Maps AutoConfigStatus INTERRUPTED to 1 and PHONE_NOT_SUPPORTED to 2. Unlike the other tables
     * it is private and not final, and it is assigned once in the static block.
     */
    private static int debugMapping[];
    /**
     * Maps BatteryStatus CRITICALLY_LOW to 1 and LOW to 2; any other battery state reads 0.
     */
    static final int batteryStatusMapping[];
    /**
     * This is the only table created in its own initializer. Java runs field initializers and the
     * static block in textual order, so the array exists before the first store below. Values
     * 1..13 follow alphabetical order, and FAIL_TO_START_AUDIO then takes 14 at the end.
     */
    static final int deviceErrorMapping[] = new int[DeviceError.values().length];

    static 
    {
        // ordinal() is only the slot index; the stored number comes from this listing. Reordering
        // DeviceError's constants therefore changes which slot is written but not the value read
        // back for a given constant, e.g. TIMEOUT still reads 10.
        try {deviceErrorMapping[DeviceError.CMD_NOT_AVAILABLE.ordinal()] = 1;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.CMD_NOT_SUPPORT.ordinal()] = 2;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.COMM_ERROR.ordinal()] = 3;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.COMM_LINK_UNINITIALIZED.ordinal()] = 4;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.CRC_ERROR.ordinal()] = 5;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.DEVICE_BUSY.ordinal()] = 6;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.FIRMWARE_NOT_SUPPORTED.ordinal()] = 7;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.INPUT_INVALID.ordinal()] = 8;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.INVALID_FUNCTION_IN_CURRENT_MODE.ordinal()] = 9;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.TIMEOUT.ordinal()] = 10;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.UNKNOWN.ordinal()] = 11;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.VOLUME_WARNING_NOT_ACCEPTED.ordinal()] = 12;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.WAITING_FOR_DEVICE.ordinal()] = 13;}catch (NoSuchFieldError err){}
        try {deviceErrorMapping[DeviceError.FAIL_TO_START_AUDIO.ordinal()] = 14;}catch (NoSuchFieldError err){}
        // Each remaining table is allocated just before its stores. Writing into a still-null
        // array would throw NullPointerException, which the NoSuchFieldError catches would not
        // stop, and class loading would fail.
        batteryStatusMapping = new int[BatteryStatus.values().length];
        try {batteryStatusMapping[BatteryStatus.CRITICALLY_LOW.ordinal()] = 1;}catch (NoSuchFieldError err){}
        try {batteryStatusMapping[BatteryStatus.LOW.ordinal()] = 2;}catch (NoSuchFieldError err){}
        debugMapping = new int[AutoConfigStatus.values().length];
        try {debugMapping[AutoConfigStatus.INTERRUPTED.ordinal()] = 1;}catch (NoSuchFieldError err){}
        try {debugMapping[AutoConfigStatus.PHONE_NOT_SUPPORTED.ordinal()] = 2;}catch (NoSuchFieldError err){}
        transactionResultMapping = new int[TransactionResult.values().length];
        try {transactionResultMapping[TransactionResult.APPLICATION_BLOCKED.ordinal()] = 1;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.APPROVED.ordinal()] = 2;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.CANCEL.ordinal()] = 3;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.CAPK_FAIL.ordinal()] = 4;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.CARD_BLOCKED.ordinal()] = 5;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.CARD_NOT_SUPPORTED.ordinal()] = 6;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.CONDITION_NOT_SATISFIED.ordinal()] = 7;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.DECLINED.ordinal()] = 8;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.DEVICE_ERROR.ordinal()] = 9;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.ICC_CARD_REMOVED.ordinal()] = 10;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.INVALID_ICC_DATA.ordinal()] = 11;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.MISSING_MANDATORY_DATA.ordinal()] = 12;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.NOT_ACCEPTED.ordinal()] = 13;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.NOT_ICC.ordinal()] = 14;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.NO_EMV_APPS.ordinal()] = 15;}catch (NoSuchFieldError err){}
        try {transactionResultMapping[TransactionResult.TERMINATED.ordinal()] = 16;}catch (NoSuchFieldError err){}
        // Numbers are per table, so the 5 given to NOT_ICC here is unrelated to the 14 that
        // TransactionResult.NOT_ICC gets above.
        checkCardResultMapping = new int[CheckCardResult.values().length];
        try {checkCardResultMapping[CheckCardResult.BAD_SWIPE.ordinal()] = 1;}catch (NoSuchFieldError err){}
        try {checkCardResultMapping[CheckCardResult.ICC.ordinal()] = 2;}catch (NoSuchFieldError err){}
        try {checkCardResultMapping[CheckCardResult.MAG_HEAD_FAIL.ordinal()] = 3;}catch (NoSuchFieldError err){}
        try {checkCardResultMapping[CheckCardResult.MCR.ordinal()] = 4;}catch (NoSuchFieldError err){}
        try {checkCardResultMapping[CheckCardResult.NOT_ICC.ordinal()] = 5;}catch (NoSuchFieldError err){}
        try {checkCardResultMapping[CheckCardResult.NO_CARD.ordinal()] = 6;}catch (NoSuchFieldError err){}
        try {checkCardResultMapping[CheckCardResult.TAP_CARD_DETECTED.ordinal()] = 7;}catch (NoSuchFieldError err){}
        displayTextMapping = new int[DisplayText.values().length];
        try {displayTextMapping[DisplayText.AMOUNT.ordinal()] = 1;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.AMOUNT_OK_OR_NOT.ordinal()] = 2;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.APPROVED.ordinal()] = 3;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.CALL_YOUR_BANK.ordinal()] = 4;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.CANCEL_OR_ENTER.ordinal()] = 5;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.CAPK_LOADING_FAILED.ordinal()] = 6;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.CARD_ERROR.ordinal()] = 7;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.DECLINED.ordinal()] = 8;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.ENTER_AMOUNT.ordinal()] = 9;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.ENTER_PIN.ordinal()] = 10;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.INCORRECT_PIN.ordinal()] = 11;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.INSERT_CARD.ordinal()] = 12;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.LAST_PIN_TRY.ordinal()] = 13;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.NOT_ACCEPTED.ordinal()] = 14;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.ONLINE_REQUIRED.ordinal()] = 15;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.PIN_OK.ordinal()] = 16;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.PLEASE_WAIT.ordinal()] = 17;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.PRESENT_ONLY_ONE_CARD.ordinal()] = 18;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.PROCESSING.ordinal()] = 19;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.PROCESSING_ERROR.ordinal()] = 20;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.REFER_TO_YOUR_PAYMENT_DEVICE.ordinal()] = 21;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.REMOVE_CARD.ordinal()] = 22;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.TRANSACTION_TERMINATED.ordinal()] = 23;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.TRY_AGAIN.ordinal()] = 24;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.TRY_ANOTHER_INTERFACE.ordinal()] = 25;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.USE_CHIP_READER.ordinal()] = 26;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.USE_MAG_STRIPE.ordinal()] = 27;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.WELCOME.ordinal()] = 28;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.INSERT_OR_TAP_CARD.ordinal()] = 29;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.SELECT_ACCOUNT.ordinal()] = 30;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.APPROVED_PLEASE_SIGN.ordinal()] = 31;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.TAP_CARD_AGAIN.ordinal()] = 32;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.AUTHORISING.ordinal()] = 33;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD.ordinal()] = 34;}catch (NoSuchFieldError err){}
        try {displayTextMapping[DisplayText.INSERT_OR_SWIPE_CARD.ordinal()] = 35;}catch (NoSuchFieldError err){}
        // A new DisplayText constant needs its own line like this one, with an unused number such
        // as 37; otherwise it reads 0 like any unlisted constant.
        try {displayTextMapping[DisplayText.MULTIPLE_CARDS_DETECTED.ordinal()] = 36;}catch (NoSuchFieldError err){}
    }
}
