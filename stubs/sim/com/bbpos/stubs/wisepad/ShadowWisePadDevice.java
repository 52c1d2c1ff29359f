// Part of the WisePad stand-in reader (a device): a Robolectric shadow of BluetoothDevice that hands
// the classic sockets the code opens to the stand-in registered for the device's address
// (WisePadStandIn.listen). Tests that connect by address use @Config(shadows = ShadowWisePadDevice.class).
package com.bbpos.stubs.wisepad;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowWisePadDevice extends ShadowBluetoothDevice {
    static final Map<String, WisePadStandIn> LISTENING = new ConcurrentHashMap<>();

    @RealObject private BluetoothDevice device;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
        WisePadStandIn reader = LISTENING.get(device.getAddress());
        if (reader != null) {
            reader.attach(socket);
        }
        return socket;
    }
}
