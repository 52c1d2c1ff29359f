package com.bbpos.bluetooth;

/**
 * The card entry methods available.<br>
 *
 */
public enum CardEntryMode {
	
	/** Swipe card or insert card */
	SWIPE_OR_INSERT,
	
	/** Card must be swiped */
	SWIPE,
	
	/** Card must be inserted */
	INSERT,

    /** Card is contactless */
    TAP
}
