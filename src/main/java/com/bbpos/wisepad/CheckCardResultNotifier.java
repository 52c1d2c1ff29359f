/*
 * Delivers a card check result and its data to the static listener. When the result is ICC or MCR,
 * it first sleeps 100 ms on the running thread.
 */
package com.bbpos.wisepad;

import java.util.Hashtable;

final class CheckCardResultNotifier
implements Runnable
{
	private final WisePadController.CheckCardResult result;
	private final Hashtable data;

	CheckCardResultNotifier(WisePadController controller, WisePadController.CheckCardResult result, Hashtable data) {
		this.result = result;
		this.data = data;
	}

	public final void run() {
		// Other results, including null, skip the pause. An interrupt just ends the pause early,
		// and the callback still fires.
		if (this.result == WisePadController.CheckCardResult.ICC)
			try {
				Thread.sleep(100L);
			}
			catch (InterruptedException localInterruptedException)
			{
			}
		else if (this.result == WisePadController.CheckCardResult.MCR) {
				try {
					Thread.sleep(100L);
				}
				catch (InterruptedException localInterruptedException1)
				{
				}
		}
		WisePadController.listener.onReturnCheckCardResult(this.result, this.data);
	}
}
