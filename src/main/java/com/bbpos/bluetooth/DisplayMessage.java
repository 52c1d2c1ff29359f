package com.bbpos.bluetooth;

/**
 * The text of each message is held only in its doc comment. The enum stores no string or code, so
 * inserting an entry shifts the ordinal of every later one.
 */
public enum DisplayMessage {
	/** Is the amount OK? */
	AMOUNT_OK_OR_NOT,
	
	/** Approved */
	APPROVED,
	
	/** Call your bank */
	CALL_YOUR_BANK,
	
	/** Cancel or Enter */
	CANCEL_OR_ENTER,
	
	/** Card error */
	CARD_ERROR,
	
	/** Declined */
	DECLINED,
	
	/** Enter PIN */
	ENTER_PIN,
	
	/** Incorrect PIN */
	INCORRECT_PIN,
	
	/** Insert card */
	INSERT_CARD,
	
	/** Not accepted */
	NOT_ACCEPTED,
	
	/** PIN OK */
	PIN_OK,
	
	/** Please wait */
	PLEASE_WAIT,
	
	/** Processing error */
	PROCESSING_ERROR,
	
	/** Remove card */
	REMOVE_CARD,
	
	/** Use chip reader */
	USE_CHIP_READER,
	
	/** Use mag card reader */
	USE_MAG_STRIPE,
	
	/** Try again */
	TRY_AGAIN,
	
	/** Refer to your payment device */
	REFER_TO_YOUR_PAYMENT_DEVICE,
	
	/** Transaction terminated */
	TRANSACTION_TERMINATED,
	
	/** Try another interface */
	TRY_ANOTHER_INTERFACE,
	
	/** Online required */
	ONLINE_REQUIRED,

	/** Processing */
	PROCESSING,

	/** Welcome */
	WELCOME,

	/** Present only one card */
	PRESENT_ONLY_ONE_CARD,

	/** CAPK loading failed */
	CAPK_LOADING_FAILED,

	/** Last PIN try */
	LAST_PIN_TRY,

	/** Select account */
	SELECT_ACCOUNT,

	/** Enter amount */
	ENTER_AMOUNT,

	/** Insert or tap card */
	INSERT_OR_TAP_CARD,

	/** Approved Please sign */
	APPROVED_PLEASE_SIGN,

	/** Tap card again */
	TAP_CARD_AGAIN,

	/** Authorising */
	AUTHORISING,

	/** Insert or swipe card, or tap another card */
	INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD,

	/** Insert or swipe card */
	INSERT_OR_SWIPE_CARD,

	/** Multiple cards detected */
	MULTIPLE_CARDS_DETECTED,
}
