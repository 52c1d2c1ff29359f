/*
 * Runs the controller's framed 55-packet mode over a shadow GATT that the test owns. Host writes
 * are captured in the write callback as hex, and the device's packets are injected through
 * DeviceConfig.onNotify. Connecting writes a wake-up packet; a type 02 reply brings the link up.
 * Commands travel as wrapped frames in type 43 packets, which the device acks with type 41 at the
 * same sequence. Device data comes as type 42, and the host acks it with type 02 carrying that
 * sequence. The helpers build the checksummed packets, and the waits run the main looper between
 * polls.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.bbpos.controller.DeviceConfig;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

/** The framed mode (55-packets) over a caller-owned GATT link, the reader played by the test. */
@RunWith(RobolectricTestRunner.class)
public class WisePadBluetoothLeTest {
    private final List<String> events = new ArrayList<>();
    /**
     * The write callback adds to this list while the test polls it, hence a copy-on-write list.
     */
    private final List<String> writes = new java.util.concurrent.CopyOnWriteArrayList<>();
    private BluetoothGatt gatt;

    @Test
    public void framedPacketsCarryFramesBothWays() throws Exception {
        WisePadController controller = WisePadController.getInstance(RuntimeEnvironment.getApplication(), new WisePadController.WisePadControllerListener() {
            public void onBTv4Connected() { events.add("connected"); }
            public void onReturnDeviceInfo(Hashtable<String, String> data) { events.add("fw " + data.get("firmwareVersion")); }
        });
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CD");
        gatt = ShadowBluetoothGatt.newInstance(device);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() { // the caller's, which would feed fromDevice
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                writes.add(HexUtil.toHexString(ch.getValue()));
            }
        });
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(BluetoothLink.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        new BluetoothGattService(BluetoothLink.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).addCharacteristic(c);
        // Every characteristic write reports success, so the host goes on to its next packet.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        DeviceConfig fromDevice = new DeviceConfig();
        controller.connectBTv4WithGatt(gatt, c, fromDevice, new Object());
        assertEquals("5507003F0000000101B8", written("5507003F0000000101B8"));
        // Type 02 tells the host the link is up in framed mode.
        fromDevice.onNotify(bytes(packet("5506000200000043"))); // type 02: the link is up, framed
        assertEquals("[connected]", events("[connected]"));

        controller.getDeviceInfo();
        // The command frame is wrapped with AA..BB first and then carried in a type 43 packet with
        // sequence 0000.
        String frame = HexUtil.toHexString(HexUtil.wrap(HexUtil.frame((byte) 8, (byte) 0, new byte[] { WisePadController.commandPrefix })));
        String request = packet(framed("43", "0000", frame));
        assertEquals(request, written(request));
        fromDevice.onNotify(bytes(packet("5506004100000043"))); // ack of sequence 0

        String info = HexUtil.toHexString(HexUtil.frame((byte) 9, (byte) 0, bytes("000CFFFF0100032100004067")));
        // The device's data frame arrives as type 42 with sequence 0007.
        fromDevice.onNotify(bytes(packet(framed("42", "0007", info))));
        String ack = packet("5506000200070042"); // the host acks type 42 with its sequence
        assertEquals(ack, written(ack));
        assertEquals("[connected, fw 3.33]", events("[connected, fw 3.33]"));
        controller.disconnectBTv4();
    }

    /**
     * 55 len 00 type seq 00 01 95 19 m 1B 12 82 n data, then 0x75 minus (sum + 2n); the device's
     * packets (type 42) have one byte more before n (its length is read at 15).
     */
    private static String framed(String type, String seq, String data) {
        int n = data.length() / 2, sum = 0, extra = type.equals("42") ? 1 : 0;
        for (byte x : bytes(data)) sum += x;
        // With n data bytes, type 43 gives a length byte of n + 14 and an inner length of n + 8;
        // for n = 10 these are 0x18 and 0x12. Type 42 adds one to both and a 00 byte before n.
        return String.format("55%02X00%s%s00019519%02X1B1282", n + 14 + extra, type, seq, n + 8 + extra) + (extra == 1 ? "00" : "")
                + String.format("%02X", n) + data + HexUtil.byteToHex((byte) (0x75 - (sum + 2 * n)));
    }

    /** Appends 0x55 minus the byte sum. */
    private static String packet(String hex) {
        int sum = 0;
        for (byte x : bytes(hex)) sum += x;
        // The check byte makes all bytes sum to 0x55 modulo 256. For 5506000200000043 the sum is
        // 0xA0, so the check byte is 0xB5.
        return hex + HexUtil.byteToHex((byte) (0x55 - sum));
    }

    private static byte[] bytes(String hex) {
        return HexUtil.hexToBytes(hex);
    }

    /** Waits until the host has written the expected packet to the characteristic. */
    private String written(String expected) {
        for (int i = 0; i < 100 && !writes.contains(expected); i++) idle();
        // Returns the expected packet once it is seen; otherwise it returns every write so far,
        // which the failing assertEquals then shows.
        return writes.contains(expected) ? expected : writes.toString();
    }

    /** Waits until the events reach the expected list. */
    private String events(String expected) {
        for (int i = 0; i < 100 && !events.toString().equals(expected); i++) idle();
        // Returns the events as they stand, matched or not, so a mismatch shows the actual list.
        return events.toString();
    }

    /**
     * Sleeps 20 ms and then runs the main looper, letting work the controller posts there proceed
     * between polls.
     */
    private static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
