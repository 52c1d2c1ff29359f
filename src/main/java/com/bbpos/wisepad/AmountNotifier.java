/*
 * Delivers the stored amounts Hashtable to the static listener through onReturnAmount each time it
 * runs.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class AmountNotifier
implements Runnable
{
	private final Hashtable amounts;

	AmountNotifier(WisePadController controller, Hashtable amounts) {
		this.amounts = amounts;
	}

	public final void run() {
		WisePadController.listener.onReturnAmount(this.amounts);
	}
}
