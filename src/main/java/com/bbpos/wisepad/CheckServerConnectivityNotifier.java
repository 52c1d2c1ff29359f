package com.bbpos.wisepad;

/**
 * Asks the listener to check connectivity to the server.
 */
final class CheckServerConnectivityNotifier
implements Runnable
{
	CheckServerConnectivityNotifier(WisePadController controller) {
	}

	public final void run() {
		WisePadController.listener.onRequestCheckServerConnectivity();
	}
}
