/*
 * Keeps one BluetoothDevice and passes it to the static listener's onBTv2Connected callback when
 * the Runnable runs.
 */
package com.bbpos.wisepad;

import android.bluetooth.BluetoothDevice;

final class BTv2ConnectedNotifier
implements Runnable
{
	private final BluetoothDevice device;

	BTv2ConnectedNotifier(WisePadController controller, BluetoothDevice device) {
		this.device = device;
	}

	public final void run() {
		WisePadController.listener.onBTv2Connected(this.device);
	}
}
