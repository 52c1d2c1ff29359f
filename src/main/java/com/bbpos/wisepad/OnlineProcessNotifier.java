/*
 * Hands the stored online-process string to the static listener's onRequestOnlineProcess callback
 * when run.
 */
package com.bbpos.wisepad;

final class OnlineProcessNotifier
implements Runnable
{
	private final String process;

	OnlineProcessNotifier(WisePadController controller, String process) {
		this.process = process;
	}

	public final void run() {
		WisePadController.listener.onRequestOnlineProcess(this.process);
	}
}
