/*
 * Pairs each EMV prompt or outcome with one fixed English text. The constructor sets the text
 * once, and getMessage reads it back.
 */
package com.ralnenor.models;

/**
 * What an EMV transaction tells the app to show, or how it ended (emvMessage,
 * emvTransactionResult).
 */
public enum CFEMVMessage
{
    APPROVED("Approved"),
    DECLINED("Declined"),
    TERMINATED("Transaction terminated"),
    PROCESSING("Processing"),
    PLEASE_WAIT("Please wait"),
    USE_CHIP_READER("Please insert the card"),
    USE_MAG_READER("Please swipe the card"),
    TRY_DIP_AGAIN("Please insert the card again"),
    ICC_CARD_REMOVED("The card was removed"),
    CARD_NOT_SUPPORTED("Card not supported"),
    CARD_BLOCKED("Card blocked"),
    APPLICATION_BLOCKED("Application blocked"),
    NO_EMV_APP("No EMV application on the card"),
    CAPK_FAIL("The card's key could not be checked"),
    MISSING_DATA("The card is missing mandatory data"),
    INVALID_ICC_DATA("The card's data is not valid"),
    CONDITIONS_NOT_SATISFIED("Conditions of use not satisfied"),
    DEVICE_ERROR("Reader error"),
    UNKNOWN("Unknown result");

    private final String message;

    CFEMVMessage(final String message)
    {
        this.message = message;
    }

    /**
     * Returns the display text. Code that needs a stable key should use the constant itself: this
     * text is plain English meant for a screen.
     */
    public String getMessage()
    {
        return message;
    }
}
