/*
 * Captures a ParamKind and a String value, then forwards both unchanged to onReturnParamValue on
 * the controller's listener when run is invoked, which may be later than construction.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ParamKind;

/**
 * Captures a ParamKind and a String, forwarded together to listener.sendParamKey.
 */
final class SendParamKeyTask implements Runnable {
	private BBDeviceController owner;
	private final ParamKind kind;
	private final String key;

	SendParamKeyTask(BBDeviceController owner, ParamKind kind, String key) {
		this.owner = owner;
		this.kind = kind;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onReturnParamValue(this.kind, this.key);
	}
}
