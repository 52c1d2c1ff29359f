package com.bbpos.bluetooth;

/**
 * Final outcome of a transaction. APPROVED is the single success value; every other constant names
 * a decline, a cancellation, or a card, application or device problem.
 */
public enum TransactionResult {
	
	/**	Transaction approved */
	APPROVED,
	
	/** Transaction terminated */
	TERMINATED,
	
	/** Transaction declined */
	DECLINED,
	
	/**	Transaction cancelled */
	CANCEL,
	
	/** CAPK fail */
	CAPK_FAIL,
	
	/** ICC Card Not Inserted */
	NOT_ICC,
	
    /**
     * The SELECT APP fail
     *
     */
	SELECT_APP_FAIL,
	
	/** Device error */
	DEVICE_ERROR,
    
    /** Application Blocked */
    APPLICATION_BLOCKED,
    
    /** ICC Card removed */
    ICC_CARD_REMOVED,
    
    /** Card Blocked */
    CARD_BLOCKED,
    
    /** Card Not Supported */
    CARD_NOT_SUPPORTED,
    
    /** CONDITION NOT SATISFIED */
    CONDITION_NOT_SATISFIED,
    
    /** Invalid ICC data */
    INVALID_ICC_DATA,
    
    /** missing mandatory data */
    MISSING_MANDATORY_DATA,
    
    /** no emv apps */
    NO_EMV_APPS,
    
    /** card scheme not matched */
    CARD_SCHEME_NOT_MATCHED,
    
}
