package com.bbpos.app.controller;

import java.util.Hashtable;

/**
 * Runnable that hands one string table to the listener's onReturnEmvReportList.
 */
final class DeliverMapTask implements Runnable {
	private BBDeviceController owner;
    private final Hashtable<String, String> table;

    DeliverMapTask(BBDeviceController owner, final Hashtable<String, String> table) {
        this.owner = owner;
        this.table = table;
    }

    @Override
    public final void run() {
        (owner.listener).onReturnEmvReportList(this.table);
    }
}
