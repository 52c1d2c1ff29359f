package com.bbpos.app.controller;

import java.util.Hashtable;

/**
 * Runnable that hands one string table, named headers, to the listener's onReturnEncryptPinResult.
 */
final class DeliverHeadersTask implements Runnable {
	private BBDeviceController owner;
    private final Hashtable<String, String> headers;

    DeliverHeadersTask(BBDeviceController owner, final Hashtable<String, String> headers) {
        this.owner = owner;
        this.headers = headers;
    }

    @Override
    public final void run() {
    	(this.owner.listener).onReturnEncryptPinResult(this.headers);
    }
}
