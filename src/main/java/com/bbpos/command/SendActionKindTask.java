/*
 * Holds an ActionKind from construction and, when run, hands it through onAutoConfigError to the
 * listener the controller holds at that moment.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ActionKind;

/**
 * Runnable that forwards one captured ActionKind to listener.sendActionKind.
 */
final class SendActionKindTask implements Runnable {
	private BBDeviceController owner;
	private final ActionKind kind;

	SendActionKindTask(BBDeviceController controller, ActionKind kind) {
		this.owner = controller;
		this.kind = kind;
	}

	@Override
	public final void run() {
		owner.listener.onAutoConfigError(this.kind);
	}
}
