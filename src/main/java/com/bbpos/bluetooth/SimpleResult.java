package com.bbpos.bluetooth;

/**
 *
 *
 * @deprecated
 * 
 */
@Deprecated
public enum SimpleResult {
	/** Success */
	SUCCESS,
	/** Fail */
	FAIL
}
