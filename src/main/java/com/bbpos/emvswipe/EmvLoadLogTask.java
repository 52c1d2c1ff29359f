package com.bbpos.emvswipe;

import java.util.Hashtable;

final class EmvLoadLogTask implements Runnable {

	private EmvSwipeDriver controller;
	
	// Hashtable contains the load log request settings
	private final Hashtable config;
	
	EmvLoadLogTask(EmvSwipeDriver controller, Hashtable config) {
    	
		this.controller = controller;
        this.config = config;
    }
	
    @Override
    public final void run() {
        // Blocks until a version is held. On false the cause has already been reported, so the
        // task just ends.
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        
        if (controller.usbMode) {
        	controller.emvController.getEmvLoadLog(config);
        }
        else {
			// The load log is available only in USB mode. Otherwise the task reports
			// CMD_NOT_AVAILABLE.
			controller.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
			
	}

}
