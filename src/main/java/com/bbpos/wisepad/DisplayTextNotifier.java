/*
 * Holds one DisplayText value and passes it to the static listener's onRequestDisplayText callback
 * when run.
 */
package com.bbpos.wisepad;

final class DisplayTextNotifier
implements Runnable
{
	private final WisePadController.DisplayText text;

	DisplayTextNotifier(WisePadController controller, WisePadController.DisplayText text) {
		this.text = text;
	}

	public final void run() {
		WisePadController.listener.onRequestDisplayText(this.text);
	}
}
