/*
 * A Runnable that passes its stored Hashtable to the session listener's onReturnDeviceInfo on
 * whichever thread runs it.
 */
package com.bbpos.command;

import java.util.Hashtable;

final class HashtableRunner implements Runnable {

	private BBDeviceController session;
	private final Hashtable params;

	HashtableRunner(final BBDeviceController session,
		final Hashtable params) {
		this.session = session;
		this.params = params;
	}

	@Override
	public final void run() {
		session.listener.onReturnDeviceInfo(params);
	}
}
