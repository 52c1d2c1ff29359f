/*
 * Captures a TerminalSettingResult and a String and, when run, passes both unchanged to
 * onReturnReadTerminalSettingResult; the listener is looked up through the controller at run time,
 * not at construction.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.TerminalSettingResult;

/**
 * Captures a TerminalSettingResult and a String, forwarded together to
 * listener.sendTerminalSettingKey.
 */
final class SendTerminalSettingKeyTask implements Runnable {
	private BBDeviceController owner;
	private final TerminalSettingResult kind;
	private final String key;

	SendTerminalSettingKeyTask(BBDeviceController owner, TerminalSettingResult kind, String key) {
		this.owner = owner;
		this.kind = kind;
		this.key = key;
	}
	
	@Override
	public final void run() {
		owner.listener.onReturnReadTerminalSettingResult(this.kind, this.key);
	}
}
