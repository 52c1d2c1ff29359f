package com.elvevo.core;

/**
 * Lists the device kinds, with NODEVICE among them.
 */
public enum DeviceEnum {
	NODEVICE,
	WALKER,
	RAMBLER,
	BLUEPAD,
	NOMAD,
	DSPREAD,
	POWA
}
