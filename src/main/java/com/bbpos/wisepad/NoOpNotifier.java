/*
 * Runnable whose run does nothing, so posting it reaches no listener callback.
 */
package com.bbpos.wisepad;

final class NoOpNotifier
implements Runnable
{
	NoOpNotifier(WisePadController controller) {
	}

	public final void run() {
	}
}
