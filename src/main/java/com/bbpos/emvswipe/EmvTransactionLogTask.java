package com.bbpos.emvswipe;

import java.util.Hashtable;

/**
 * Fetches the transaction log over USB after the firmware version check. Outside USB mode it
 * reports CMD_NOT_AVAILABLE instead.
 */
final class EmvTransactionLogTask implements Runnable {

	private EmvSwipeDriver controller;
	
	// Hashtable contains the transaction log request settings
	private final Hashtable config;
	
	EmvTransactionLogTask(EmvSwipeDriver controller, Hashtable config) {
    	
		this.controller = controller;
        this.config = config;
    }
	
    @Override
    public final void run() {
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
        	controller.emvController.getEmvTransactionLog(config);
        }
        else {
			// The transaction log is available only in USB mode.
			controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
			
	}

}
