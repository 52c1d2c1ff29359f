/*
 * Stateless Runnable that calls the static listener's onRequestTerminalTime callback.
 */
package com.bbpos.wisepad;

final class TerminalTimeNotifier
implements Runnable
{
	TerminalTimeNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onRequestTerminalTime();
	}
}
