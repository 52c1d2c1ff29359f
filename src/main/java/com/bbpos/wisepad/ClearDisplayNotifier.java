package com.bbpos.wisepad;

/**
 * Asks the listener to clear its display.
 */
final class ClearDisplayNotifier
implements Runnable
{

	ClearDisplayNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onRequestClearDisplay();
	}
}
