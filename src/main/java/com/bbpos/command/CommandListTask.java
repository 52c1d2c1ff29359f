/*
 * Runnable that passes the stored list to the owner's listener as a request to select an
 * application.
 */
package com.bbpos.command;

import java.util.List;

final class CommandListTask implements Runnable {
	private BBDeviceController owner;
	private final List list;

	CommandListTask(BBDeviceController owner, List list) {
		this.owner = owner;
		this.list = list;
	}

	@Override
	public final void run() {
		owner.listener.onRequestSelectApplication(this.list);
	}
}
