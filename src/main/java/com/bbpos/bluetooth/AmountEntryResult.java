package com.bbpos.bluetooth;

/**
 * The outcome reported when the cardholder is asked to enter an amount.
 */
public enum AmountEntryResult {
	
	/** The cardholder has entered a valid value. */
	ENTERED,
	
	/** The amount entry timeout. */
	TIMEOUT,
	
	/** Cancel key is pressed. */
	CANCEL,

	/** The amount entered is invalid in length. */
	WRONG_LENGTH,

	/** bypass key is pressed. */
	BYPASS,
}
