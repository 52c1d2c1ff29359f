/*
 * Holds one TerminalSettingStatus and reports it through the static listener's
 * onReturnUpdateTerminalSettingResult callback each time this Runnable runs.
 */
package com.bbpos.wisepad;

final class UpdateTerminalSettingNotifier
implements Runnable
{
	private final WisePadController.TerminalSettingStatus status;

	UpdateTerminalSettingNotifier(WisePadController controller, WisePadController.TerminalSettingStatus status) {
		this.status = status;
	}

	public final void run() {
		WisePadController.listener.onReturnUpdateTerminalSettingResult(this.status);
	}
}
