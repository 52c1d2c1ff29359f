/*
 * Runnable that, when run, reports the stored error code and its accompanying string to the
 * owner's listener through onError, both passed unchanged.
 */
package com.bbpos.command;

import com.bbpos.command.BBDeviceController.ErrorCode;

final class SendErrorCodeTask implements Runnable {
	private BBDeviceController owner;
	private final ErrorCode kind;
	private final String key;

	SendErrorCodeTask(BBDeviceController owner, ErrorCode kind, String key) {
		this.owner = owner;
		this.kind = kind;
		this.key = key;
	}

	@Override
	public final void run() {
		owner.listener.onError(this.kind, this.key);
	}

}
