/*
 * Hands the stored refer-process string to the static listener's onRequestReferProcess callback
 * when this Runnable runs.
 */
package com.bbpos.wisepad;

final class ReferProcessNotifier
implements Runnable
{
	private final String process;

	ReferProcessNotifier(WisePadController controller, String process) {
		this.process = process;
	}

	public final void run() {
		WisePadController.listener.onRequestReferProcess(this.process);
	}
}
