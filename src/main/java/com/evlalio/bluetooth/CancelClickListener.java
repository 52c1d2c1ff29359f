/*
 * Dialog button handler whose click only cancels the dialog that delivered it, closing it without
 * sending anything to the manager.
 */
package com.evlalio.bluetooth;

import android.content.DialogInterface;

class CancelClickListener implements DialogInterface.OnClickListener {

    final BluetoothManager manager;

    CancelClickListener(BluetoothManager manager) {
        this.manager = manager;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }

}
