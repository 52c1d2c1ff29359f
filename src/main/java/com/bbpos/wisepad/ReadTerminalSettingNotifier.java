/*
 * Passes the stored TerminalSettingStatus and its text, in that order, to the static listener's
 * onReturnReadTerminalSettingResult callback each time the Runnable runs.
 */
package com.bbpos.wisepad;

final class ReadTerminalSettingNotifier
implements Runnable
{
	private final WisePadController.TerminalSettingStatus status;
	private final String text;

	ReadTerminalSettingNotifier(WisePadController controller, WisePadController.TerminalSettingStatus status, String text) {
		this.status = status;
		this.text = text;
	}

	public final void run() {
		WisePadController.listener.onReturnReadTerminalSettingResult(this.status, this.text);
	}
}
