package com.bbpos.bluetooth;

/**
 * The method call result
 *
 * @see com.bbpos.bluetooth.ReaderListener#onErrorOccurred(ErrorCode, String)
 */
public enum ErrorCode {
	/** Unknown error */
	UNKNOWN,
	/** Command is not available */
	CMD_NOT_AVAILABLE,
	/** Execution timeout */
	TIMEOUT,
	/**
	 * The device is reset
	 * @deprecated
	 */
	@Deprecated
	DEVICE_RESET,
	/** The device is busy */
	DEVICE_BUSY,
	/** Input is out of range */
	INPUT_OUT_OF_RANGE,
	/** Input has an invalid format */
	INPUT_INVALID_FORMAT,
	/** Zero value input */
	INPUT_ZERO_VALUES,
	/** Input is invalid */
	INPUT_INVALID,
	/** Cash back not supported */
	CASHBACK_NOT_SUPPORTED,
	/** CRC error */
	CRC_ERROR,
	/** Communication error */
	COMM_ERROR,
	/** Fail to start Bluetooth 2.0 mode */
	FAIL_TO_START_BTV2,
	/**
	 * Fail to start Bluetooth 4.0 mode
	 * @deprecated
	 */
	@Deprecated
	FAIL_TO_START_BTV4,
	/** Fail to start audio mode */
	FAIL_TO_START_AUDIO,
	/** The current mode doesn't support this function. */
	INVALID_FUNCTION_IN_CURRENT_MODE,
	/** Communication link uninitialized */
	COMM_LINK_UNINITIALIZED,
	/** Bluetooth 2.0 is already started */
	BTV2_ALREADY_STARTED,
	/**
	 * Bluetooth 4.0 is already started
	 * @deprecated
	 */
	@Deprecated
	BTV4_ALREADY_STARTED,
	/**
	 * Bluetooth 4.0 is not supported
	 * @deprecated
	 */
	@Deprecated
	BTV4_NOT_SUPPORTED,
    /** Fail to start serial port */
	FAIL_TO_START_SERIAL,
    /** Fail to find USB device */
	USB_DEVICE_NOT_FOUND,
	/** The permission to access the USB is denied */
	USB_DEVICE_PERMISSION_DENIED,
	/** The USB interface is not supported */
	USB_NOT_SUPPORTED,
	/** The channel buffer is full */
	CHANNEL_BUFFER_FULL,
	/** The permission to access the Bluetooth is denied */
	BLUETOOTH_PERMISSION_DENIED,
}
