package com.bbpos.app.controller;

import java.util.Hashtable;

/**
 * Runnable that hands one string table to the listener's onReturnKsn.
 */
final class DeliverResultMapTask implements Runnable {
	private BBDeviceController owner;
    private final Hashtable<String, String> result;

    DeliverResultMapTask(BBDeviceController owner, final Hashtable<String, String> result) {
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
    	(this.owner.listener).onReturnKsn(this.result);
    }
}
