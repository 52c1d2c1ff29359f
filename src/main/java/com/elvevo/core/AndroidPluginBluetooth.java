/*
 * Adds a Bluetooth device name to the Android plugin base and requires subclasses to set
 * themselves up from a terminal configuration and a name.
 */
package com.elvevo.core;

import android.content.Context;

abstract class AndroidPluginBluetooth extends AndroidPlugin {
    
    /**
     * Never assigned in this class; the getter returns whatever a subclass stores, or null.
     */
    protected String bluetoothDeviceName;
    
    protected AndroidPluginBluetooth(Context context) {
        super(context);
    }
    
    abstract void init(TerminalConfiguration settings, String name);

    public String getBluetoothDeviceName() {
		return bluetoothDeviceName;
	}
	
}
