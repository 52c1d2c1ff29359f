/*
 * Keeps one PinEntrySource and passes it to the static listener's onRequestPinEntry callback each
 * time it runs.
 */
package com.bbpos.wisepad;

final class PinEntryNotifier
implements Runnable
{
	private final WisePadController.PinEntrySource source;

	PinEntryNotifier(WisePadController controller, WisePadController.PinEntrySource source) {
		this.source = source;
	}

	public final void run() {
		WisePadController.listener.onRequestPinEntry(this.source);
	}
}
