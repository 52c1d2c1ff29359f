/*
 * Runnable capturing a success flag and result Hashtable at construction and passing both
 * unchanged to the static listener's onReturnEncryptDataResult when run.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class EncryptDataNotifier implements Runnable {
	private final boolean success;

	private final Hashtable data;

	EncryptDataNotifier(WisePadController controller, boolean success, Hashtable data) {
		this.success = success;
		this.data = data;
	}

	public final void run() {
		WisePadController.listener.onReturnEncryptDataResult(success, data);
	}
}
