/*
 * Runs on the object reached through owner.owner, creating its reader controller with its context
 * and listener and turning on device-change detection. If a device is already present it posts
 * DEVICE_CONNECTED and requests the KSN, whose answer reaches the listener; otherwise it posts
 * DEVICE_NOT_CONNECTED.
 */
package com.elvevo.core;

import net.galravan.reader.ReaderController;

class ReaderInitializer implements Runnable {
	
	final UiThreadTask owner;

	ReaderInitializer(UiThreadTask owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		CoreLogger.getInstance().log("Rambler  Initialising controller Rambler ");
		owner.owner.reader = new ReaderController(owner.owner.context, owner.owner.readerStateListener);
		owner.owner.reader.setDetectDeviceChange(true);
		if (owner.owner.reader.isDevicePresent()) {
			owner.owner.postEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_CONNECTED);
			owner.owner.reader.getReaderKsn();
		} else {
			owner.owner.postEvent(EventType.USER_MESSAGES, "message", CoreMessage.DEVICE_NOT_CONNECTED);
		}

	}

}
