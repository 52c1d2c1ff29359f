/*
 * Delivers the stored application list, as the same ArrayList reference it was given, to the
 * static listener's onRequestSelectApplication callback.
 */
package com.bbpos.wisepad;

import java.util.ArrayList;

final class SelectApplicationNotifier
implements Runnable
{
	private final ArrayList applications;

	SelectApplicationNotifier(WisePadController controller, ArrayList applications) {
		this.applications = applications;
	}

	public final void run() {
		WisePadController.listener.onRequestSelectApplication(this.applications);
	}
}
