package com.ralnenor.models;

/**
 * Where an EMV transaction on the Walker reader stands: the card read it waits for, or how it ended.
 */
public enum CFEMVTransactionState
{
    /**
     * EmvTransaction starts in WAITING_FOR_SWIPE; only WAITING_FOR_DIP makes it dip-ready.
     */
    WAITING_FOR_DIP,
    WAITING_FOR_SWIPE,
    FALLBACK,
    APPROVED,
    DECLINED,
    ERRORED_OUT,
    ICC_CARD_REMOVED
}
