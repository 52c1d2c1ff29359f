/*
 * Passes the stored string to the static listener's onRequestVerifyID callback when the Runnable
 * runs.
 */
package com.bbpos.wisepad;

final class VerifyIdNotifier
implements Runnable
{
	private final String data;

	VerifyIdNotifier(WisePadController controller, String data) {
		this.data = data;
	}

	public final void run() {
		WisePadController.listener.onRequestVerifyID(this.data);
	}
}
