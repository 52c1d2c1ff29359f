package com.bbpos.wisepad;

import static com.bbpos.wisepad.ClassicReader.idle;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothDevice;

import com.bbpos.stubs.wisepad.ShadowWisePadDevice;
import com.bbpos.stubs.wisepad.WisePadStandIn;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Scan, connect and disconnect over Bluetooth classic, on the stand-in reader at the socket's far end. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWisePadDevice.class)
public class WisePadClassicTest {
    /**
     * A thread-safe list, because the callbacks append to it while the polling loop in await reads
     * it.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private WisePadController controller;

    @Test
    public void scanConnectAndDisconnect() {
        WisePadStandIn reader = new WisePadStandIn("WP 0003");
        // The reader listens at this address, and the connected event must report the same address
        // back.
        reader.listen("00:11:22:33:44:77");
        controller = WisePadController.getInstance(RuntimeEnvironment.getApplication(), new WisePadController.WisePadControllerListener() {
            public void onBTv2DeviceListRefresh(List<BluetoothDevice> found) {
                events.add("found " + found.get(0).getName());
                controller.stopScanBTv2();
                controller.startBTv2(found.get(0));
            }
            public void onBTv2ScanStopped() { events.add("scan stopped"); }
            public void onBTv2Connected(BluetoothDevice device) {
                events.add("connected " + device.getAddress());
                controller.getDeviceInfo();
            }
            public void onReturnDeviceInfo(Hashtable<String, String> info) { events.add("battery " + info.get("batteryPercentage")); }
            public void onBTv2Disconnected() { events.add("disconnected"); }
        });
        // The scan starts with a "WP" filter and a 5000 timeout, and the reader is only announced
        // after that.
        controller.scanBTv2(new String[] { "WP" }, 5000);
        reader.announce();
        await("battery 80");
        controller.stopBTv2();
        await("disconnected");
        // "scan stopped" comes before "connected" because the list callback stops the scan before
        // it starts the connection.
        assertEquals("[found WP 0003, scan stopped, connected 00:11:22:33:44:77, battery 80, disconnected]", events.toString());
    }

    private void await(String event) {
        // Idles for at most 150 rounds and returns quietly if the event never comes, so a miss
        // shows up as a failure of the final assertEquals.
        for (int i = 0; i < 150 && !events.contains(event); i++) idle();
    }
}
