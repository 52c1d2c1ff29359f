/*
 * Runnable that hands the stored advice-process string to the static listener's
 * onRequestAdviceProcess callback when run.
 */
package com.bbpos.wisepad;

final class AdviceProcessNotifier
implements Runnable
{
	private final String process;

	AdviceProcessNotifier(WisePadController controller, String process) {
		this.process = process;
	}

	public final void run() {
		WisePadController.listener.onRequestAdviceProcess(this.process);
	}
}
