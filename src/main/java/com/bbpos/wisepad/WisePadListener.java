package com.bbpos.wisepad;

/**
 * Listener interface for listener events for the WisePad object. Extends
 * {@link com.bbpos.wisepad.WisePadController.WisePadControllerListener}.
 */
interface WisePadListener extends
		WisePadController.WisePadControllerListener {

	/**
	 * Called when the device becomes ready for use.
	 */
	abstract void onDeviceReady();

	/**
	 * Takes no arguments, so the listener gets no reason.
	 */
	abstract void onDeviceDisconnected();

	/**
	 * No arguments; the kind of error is not passed.
	 */
	abstract void onDeviceError();

}
