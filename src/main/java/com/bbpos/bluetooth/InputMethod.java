package com.bbpos.bluetooth;

/**
 * Where input comes from: a request from the phone or typing on the keypad.
 */
public enum InputMethod {
	
	/** Requesting from phone */
	PHONE,
	
	/** Typing on keypad */
	KEYPAD
}
