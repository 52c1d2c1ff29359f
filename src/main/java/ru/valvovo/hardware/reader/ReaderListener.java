package ru.valvovo.hardware.reader;

import java.util.ArrayList;

/**
 * What a reader handler reports to the host app.
 */
public interface ReaderListener {
    /**
     * Passed to onEvent.
     */
    enum ReaderEvent { LOW_BATTERY, BAD_SWIPE }

    /**
     * Passed to onPinPadPressed.
     */
    enum PinPadKeyCode { KEY_CANCEL }

    /**
     * Passed to onEMVFinished as the outcome of an EMV transaction.
     */
    enum TransactionResult {
        APPROVED, TERMINATED, DECLINED, CANCEL, CAPK_FAIL, NOT_ICC, SELECT_APP_FAIL, DEVICE_ERROR,
        CARD_NOT_SUPPORTED, MISSING_MANDATORY_DATA, CARD_BLOCKED, INVALID_ICC_DATA, APPLICATION_BLOCKED,
        ICC_CARD_REMOVED, CARD_SCHEME_NOT_MATCHED, CONDITION_NOT_SATISFIED, NO_EMV_APPS,
        /** the transaction failed outside the card's decision */
        ERROR,
        /** an EMV transaction of amount zero, stopped before it reached the card */
        ZERO_TRAN_EMV
    }

    void onStartInit();

    /** The reader answered its device information: it is ready. */
    void onStopInit(boolean success);

    /** The reader's configuration (null when the reader needs none) and whether it is the default. */
    void onAutoConfigFinished(String config, boolean isDefault);

    void onConnectionChanged(boolean connected);

    /** Battery charge in percent. */
    void onBatteryStatus(int percentage);

    void onEvent(ReaderEvent event);

    void onError();

    void onWaitingForCard();

    void onWaitingForCardCanceled();

    /** KSN, encrypted track 2, ';', encrypted track 1. */
    void onCardSwiped(String data);

    void onEMVInserted();

    /**
     * The result travels together with batchData in one call.
     */
    void onEMVFinished(TransactionResult result, String batchData);

    /** The card's online request (TLV hex); returns the host's answer TLV for the card. */
    String onProcessOnline(String tlv);

    /** Returns the chosen application's index, or 9999 to cancel. */
    int onSelectApplication(ArrayList<String> applications);

    /** KSN followed by the encrypted PIN block. */
    void onPinEntered(String ksnAndPinBlock);

    void onPinPadPressed(PinPadKeyCode key);
}
