package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EmvCardBalanceTask implements Runnable {

	private EmvSwipeDriver controller;
	
	// Hashtable contains the balance request settings
	private final Hashtable config;
	
	EmvCardBalanceTask(EmvSwipeDriver controller, Hashtable config) {
    	
		this.controller = controller;
        this.config = config;
    }
	
    @Override
    public final void run() {
        // Blocks this worker thread until a version is held. On false, the send failure or the
        // waking error has already been reported, so the task just ends.
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
        	controller.emvController.getEmvCardBalance(config);
        }
        else {
			// The card balance is available only in USB mode, and other modes report CMD_NOT_AVAILABLE.
			controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
			
	}

}
