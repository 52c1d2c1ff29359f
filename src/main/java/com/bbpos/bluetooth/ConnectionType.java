package com.bbpos.bluetooth;

/**
 * The data connection path type between the Dongle and the device.
 *
 */
public enum ConnectionType {
	
	/** Data is not connected */
	
	NONE,
	/** Data is connected by audio port */
	
	AUDIO,
	/** Data is connected by Bluetooth 2.0 */
	
	BLUETOOTH_2,
	/** Data is connected by Bluetooth 4.0 */
	
	BLUETOOTH_4,
	/** Data is connected by serial port */
	
	SERIAL,
	/** Data is connected by USB port */
	
	USB
}
