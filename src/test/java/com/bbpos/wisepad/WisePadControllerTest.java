package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy protocol over a classic Bluetooth socket, the reader played by the test (raw mode). */
@RunWith(RobolectricTestRunner.class)
public class WisePadControllerTest {
    private final List<String> events = new ArrayList<>();
    private final Hashtable<String, String> info = new Hashtable<>();
    private WisePadController controller;
    private InputStream fromHost;
    private OutputStream toHost;

    @Before
    public void connect() throws Exception {
        controller = WisePadController.getInstance(RuntimeEnvironment.getApplication(), new WisePadController.WisePadControllerListener() {
            public void onBTv2Connected(BluetoothDevice d) { events.add("connected " + d.getAddress()); }
            public void onReturnDeviceInfo(Hashtable<String, String> data) { info.putAll(data); events.add("info"); }
            public void onReturnCheckCardResult(WisePadController.CheckCardResult r, Hashtable<String, String> data) { events.add("card " + r); }
            public void onError(WisePadController.Error e) { events.add("error " + e); }
        });
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ConnectionConstants.SPP);
        fromHost = shadowOf(socket).getOutputStreamSink();
        toHost = shadowOf(socket).getInputStreamFeeder();
        controller.internalFunction1(device, socket);
        assertEquals("5507013F0000000101B8", hex(read(10)));
        toHost.write(new byte[] { 0x66, 0x01, 0x00, (byte) (0x55 - 0x67) }); // raw mode
        assertEquals(frame(0x50, WisePadController.commandPrefix, 0x00, 0xFA), hex(readRaw()));
        send(frame(0x51, 0x03, 0x21)); // firmware 3.33
        assertEquals(shortFrame(0x51, 0x00), hex(readRaw()));
        idle();
        assertEquals("[connected 00:11:22:AA:BB:CC]", events.toString());
        events.clear();
    }

    @After
    public void disconnect() {
        controller.stopBTv2();
        idle();
    }

    @Test
    public void getDeviceInfoParsesVersionsTracksAndBattery() throws Exception {
        controller.getDeviceInfo();
        assertEquals(frame(0x08, WisePadController.commandPrefix), hex(readRaw()));
        send(frame(0x09, 0x00, 0x0C, 0xFF, 0xFF, 0x01, 0x00, 0x03, 0x21, 0x00, 0x00, 0x40, 0x67));
        assertEquals(shortFrame(0x09, 0x00), hex(readRaw()));
        idle();
        assertEquals("3.33", info.get("firmwareVersion"));
        assertEquals("1.0", info.get("bootloaderVersion"));
        assertEquals("", info.get("hardwareVersion"));
        assertEquals("true/true/false", info.get("isSupportedTrack1") + "/" + info.get("isSupportedTrack2") + "/" + info.get("isSupportedTrack3"));
        assertEquals("3.9", info.get("batteryLevel")); // 0x4067 raw
        assertEquals("80", info.get("batteryPercentage"));
    }

    @Test
    public void batteryPercentageIsEmptyWhileCharging() throws Exception {
        controller.getDeviceInfo();
        readRaw();
        send(frame(0x09, 0x00, 0x0C, 0xFF, 0xFF, 0x01, 0x00, 0x03, 0x21, 0x00, 0x01, 0x40, 0x67));
        readRaw();
        idle();
        assertEquals("true", info.get("isCharging"));
        assertEquals("", info.get("batteryPercentage"));
    }

    @Test
    public void checkCardResultComesInPartsAckedInOrder() throws Exception {
        controller.checkCard();
        assertEquals(frame(0x7A, WisePadController.commandPrefix), hex(readRaw()));
        send(frame(0x7B, 0x03, 0x01, 0x00));
        assertEquals(shortFrame(0x7B, 0x00), hex(readRaw()));
        send(frame(0x7B, 0x03, 0x03)); // part 3 before part 2: resend asked
        assertEquals(shortFrame(0x7B, 0xF2), hex(readRaw()));
        send(frame(0x7B, 0x03, 0x02, 0x00));
        assertEquals(shortFrame(0x7B, 0x00), hex(readRaw()));
        idle();
        assertEquals("[]", events.toString());
        send(frame(0x7B, 0x03, 0x03, 0x01)); // the parts give 00 00 01: the result code is the first byte
        assertEquals(shortFrame(0x7B, 0x00), hex(readRaw()));
        idle();
        assertEquals("[card NONE]", events.toString());
    }

    @Test
    public void frameWithBadCrcIsDropped() throws Exception {
        controller.checkCard();
        readRaw();
        byte[] bad = HexUtil.hexToBytes(frame(0x7B, 0x01, 0x01, 0x01));
        bad[bad.length - 1]++;
        send(HexUtil.toHexString(bad));
        send(frame(0x7B, 0x01, 0x01, 0x03));
        assertEquals(shortFrame(0x7B, 0x00), hex(readRaw()));
        idle();
        assertEquals("[card BAD_SWIPE]", events.toString());
    }

    @Test
    public void secondCommandIsRefusedWhileFirstAwaitsItsAnswer() throws Exception {
        controller.checkCard();
        readRaw();
        controller.checkCard();
        idle();
        assertEquals("[error DEVICE_BUSY]", events.toString());
        send(shortFrame(0x7A, 0xF3)); // the device's own timeout ends the first
        idle();
        assertEquals("[error DEVICE_BUSY, error TIMEOUT]", events.toString());
        controller.checkCard();
        assertEquals(frame(0x7A, WisePadController.commandPrefix), hex(readRaw()));
    }

    @Test
    public void frameLayoutAndChecks() {
        byte[] f = HexUtil.frame((byte) 0x7A, (byte) 0, new byte[] { 1, 2 });
        assertEquals(Checksum.compute(new byte[] { 0x7A, 0, 0, 2, 1, 2 }), f[6]);
        assertEquals("1E", HexUtil.byteToHex(HexUtil.shortFrame((byte) 0x51, (byte) 0)[3])); // CRC(F1 51 00)
        // AA, BB and CC inside a frame are escaped by CC on Bluetooth
        assertArrayEquals(new byte[] { (byte) 0xAA, 1, (byte) 0xCC, (byte) 0xBB, (byte) 0xCC, (byte) 0xCC, (byte) 0xBB },
                HexUtil.wrap(new byte[] { 1, (byte) 0xBB, (byte) 0xCC }));
        assertNull(TlvParser.findTag(TlvParser.splitTlv(""), "5A"));
    }

    // ---- the reader's side

    private static String frame(int cmd, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        return HexUtil.toHexString(HexUtil.frame((byte) cmd, (byte) 0, d));
    }

    private static String shortFrame(int cmd, int status) {
        return HexUtil.toHexString(HexUtil.shortFrame((byte) cmd, (byte) status));
    }

    private void send(String frameHex) throws Exception {
        toHost.write(HexUtil.wrap(HexUtil.hexToBytes(frameHex)));
        toHost.flush();
    }

    /** One AA..BB packet from the host, unescaped. */
    private byte[] readRaw() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        assertEquals(0xAA, read(1)[0] & 0xFF);
        for (int b = read(1)[0] & 0xFF; b != 0xBB; b = read(1)[0] & 0xFF) {
            f.write(b == 0xCC ? read(1)[0] : b);
        }
        return f.toByteArray();
    }

    private byte[] read(int n) throws Exception {
        byte[] b = new byte[n];
        long end = System.currentTimeMillis() + 3000;
        for (int i = 0; i < n; ) {
            if (fromHost.available() > 0) {
                b[i++] = (byte) fromHost.read();
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("the host sent nothing");
            } else {
                idle();
                Thread.sleep(5);
            }
        }
        return b;
    }

    private static String hex(byte[] b) {
        return HexUtil.toHexString(b);
    }

    private static void idle() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
