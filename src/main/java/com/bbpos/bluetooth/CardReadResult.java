package com.bbpos.bluetooth;

/**
 * The result when reading the card
 *
 * @see com.bbpos.bluetooth.ReaderListener#onCardReadError(CardReadResult, java.util.Hashtable)
 *
 */
public enum CardReadResult {
	/** No card */
	
	NONE,
	/** Card is ICC (has chip) */
	
	ICC,
	/** Card is not ICC (doesn't have chip) */
	
	NOT_ICC,
	/** Bad swipe */
	
	BAD_SWIPE,
	/** Card is MCR */
	
	MCR,
	/** Fail to read card */
	
	MAG_HEAD_FAIL,
    /** No response when polling the card */
    
    NO_RESPONSE,
	/**
	 * Fail to find track 1
	 *
	 */
	@Deprecated
	TRACK2_ONLY,
	
    /** Fallback to swipe fail. Must use IC chip instead. */
    
	USE_ICC_CARD,

    /** TAP card is detected */
    
    TAP_CARD_DETECTED,
    
    /**
     * Key error
     */
    KEY_ERROR,
}
