package ru.valvovo.hardware.reader;

/**
 * A card reader as the host app drives it: link life cycle, card and PIN requests, and the
 * amount of an EMV transaction. Results come back through the ReaderListener set here.
 */
public interface IReaderHandler {
    void start();

    void stop();

    void pause();

    void resume();

    boolean isConnected();

    /**
     * The results of the requests below come back through this listener.
     */
    void setListener(ReaderListener listener);

    void setAcceptEMV(boolean doEMV);

    void setCurrencyName(String currencyName);

    /** Stores the amount; the reader asks for it once the card is inserted. */
    void startEMVTransaction(double amount, String currency, int decimalsCount);

    void requestInsertCard();

    /**
     * cancelRequestPin withdraws a PIN request made by requestPin.
     */
    void requestPin();

    void cancelRequestPin();

    void finalizeTransaction();

    void startAutoConfig();

    boolean isEMVSupported();

    boolean isPinInputSupported();

    boolean requestSignForSwipe();

    boolean requestSignForEMV();

    boolean isWireless();

    boolean canDetectChip();
}
