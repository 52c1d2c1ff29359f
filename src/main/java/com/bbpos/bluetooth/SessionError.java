package com.bbpos.bluetooth;

/** 
 * The session errors
 */
public enum SessionError {
	/**
	 * Firmware does not support session.
	 */
	SessionError_FirmwareNotSupported,
	/**
	 * Session is invalid.
	 */
	SessionError_InvalidSession,
	/**
	 * Vendor token is invalid.
	 */
	SessionError_InvalidVendorToken,
	/**
	 * Session is not initialized.
	 */
	SessionError_SessionNotInitialized,
}
