/*
 * Works only in EMV-handler mode, where the config table is passed to emvHandler.setConfig; in
 * frame mode CMD_NOT_AVAILABLE is reported. Nothing happens when the driver is not ready.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class SetConfigTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final Hashtable config;
	
	SetConfigTask(EmvSwipeDriver EmvSwipeDriver, Hashtable config) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.config = config;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.setConfig(config);
		} else {
			EmvSwipeDriver.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
	}

}
