package com.ralnenor.interfaces;

import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;

import java.util.ArrayList;

/**
 * The app's view of the audio-jack reader (com.ralnenor.models.Reader): its connection, the cards
 * it reads and, on the EMV reader, the steps and result of a chip transaction.
 */
public interface CardFlightDeviceHandler
{
    void readerIsConnecting();

    void readerIsAttached();

    void readerIsDisconnected();

    /** A reader answered (true), or none this phone supports (false, with the error). */
    void readerIsConnected(boolean isConnected, CardFlightError error);

    /** A card read by swipe, or the error that ended the read (card null). */
    void readerCardResponse(Card card, CardFlightError error);

    void readerBatteryLow();

    void emvAmountRequested();

    /** The card's applications to choose from; answer with Reader.selectApplication(index). */
    void emvRequestApplicationSelection(ArrayList applications);

    void emvCardResponse(String cardType, String pan);

    void emvCardRemoved();

    void emvCardDipped();

    /**
     * Prompts to show during the transaction, such as PLEASE_WAIT or USE_CHIP_READER.
     */
    void emvMessage(CFEMVMessage message);

    /**
     * The final result: message says how the sale ended, such as APPROVED, DECLINED or TERMINATED.
     */
    void emvTransactionResult(Charge charge, boolean signatureRequired, CFEMVMessage message);

    void emvErrorResponse(CardFlightError error);
}
