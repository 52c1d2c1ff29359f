/*
 * Holds only a TerminalSettingResult and carries no String; when run, it reports that result
 * through onReturnUpdateTerminalSettingResult to the listener the controller holds at that time.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.TerminalSettingResult;

/**
 * Runnable that forwards one captured TerminalSettingResult to listener.sendTerminalSetting.
 */
final class SendTerminalSettingTask implements Runnable {
	private BBDeviceController owner;
	private final TerminalSettingResult kind;

	SendTerminalSettingTask(BBDeviceController owner, TerminalSettingResult kind) {
		this.owner = owner;
		this.kind = kind;
	}

	@Override
	public final void run() {
		owner.listener.onReturnUpdateTerminalSettingResult(this.kind);
	}
}
