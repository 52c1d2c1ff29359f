package com.bbpos.bluetooth;

/**
 * The outcome of looking up or changing a TLV tag. Only SUCCESS means the operation went through.
 */
public enum TlvResult {
	
	/** data found successfully */
	SUCCESS,
	
	/** the tag cannot be found. */
	TAG_NOT_FOUND,
	
	/** the length not equal to the given one */
	LENGTH_INCORRECT,
	
	/** the EMV tlv structure is not correct */
	TLV_INCORRECT,
	
	/** the reader bootloader does not support it */
	BOOTLOADER_NOT_SUPPORT,
	
	/** the tag is not allow to change */
	TAG_NOT_ALLOWED_TO_CHANGE,
	
	/** the userdefined data feature is not enabled */
	USER_DEFINED_DATA_NOT_ENALBLED,
	
	/**  the tag is not written correctly */
	TAG_NOT_WRITTEN_CORRECTLY,
}
