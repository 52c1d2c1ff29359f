package com.bbpos.bluetooth;

/**
 * The result when doing a PIN entry
 *
 * @see com.bbpos.bluetooth.ReaderListener#onPinEntryResult(PinEntryResult, java.util.Hashtable)
 *
 */
public enum PinEntryResult {
	
	/** The cardholder has entered a valid PIN */
	ENTERED,
	
	/** Bypass entry is pressed. */
	BYPASS,
	
	/** Cancel key is pressed. */
	CANCEL,
	
	/** The PIN entry timeout */
	TIMEOUT,
	
	/** Key error */
	KEY_ERROR,
	
	/** No PIN */
	NO_PIN,
	
	/** The PIN entered is invalid in length */
	WRONG_PIN_LENGTH,
	
	/** The PIN entered is incorrect */
	INCORRECT_PIN,
}
