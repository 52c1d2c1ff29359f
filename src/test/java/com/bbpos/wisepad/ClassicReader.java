/*
 * Plays the reader's end of a Robolectric shadow RFCOMM socket. Bytes the controller writes are
 * read from the shadow's output sink, and replies are fed into its input stream. connect runs the
 * handshake in a fixed order: it starts the controller on the socket, expects the wake-up packet,
 * answers with raw mode, expects the connect command, answers with firmware 3.33 and expects the
 * host's short ack. Every read polls with a 3 s deadline and runs the main looper between polls,
 * so work the controller posts there keeps going while the test waits.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** The reader's end of a classic Bluetooth socket, in raw mode (AA frame BB), played by a test. */
public class ClassicReader {
    public final BluetoothDevice device;
    public final BluetoothSocket socket;
    /**
     * fromHost holds what the controller wrote to the socket; toHost feeds what the controller
     * will read.
     */
    private final InputStream fromHost;
    private final OutputStream toHost;

    /** The first data byte of most commands (it tells the reader the phone's audio rate). */
    public static final int PREFIX = WisePadController.commandPrefix;

    public ClassicReader() throws Exception {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:AA:BB:CC");
        socket = device.createRfcommSocketToServiceRecord(BluetoothLink.SPP);
        fromHost = shadowOf(socket).getOutputStreamSink();
        toHost = shadowOf(socket).getInputStreamFeeder();
    }

    /** Answers the wake-up with raw mode and the connect command with firmware 3.33. */
    public void connect(WisePadController controller) throws Exception {
        controller.startBTv2WithSocket(device, socket);
        // The first ten bytes the host sends are a fixed 55-packet, sent before raw framing
        // starts.
        assertEquals("5507013F0000000101B8", HexUtil.toHexString(read(10)));
        // The last byte makes the packet's bytes sum to 0x55 modulo 256: 0x66 + 0x01 + 0x00 + 0xEE
        // (that is, 0x55 - 0x67) = 0x155.
        toHost.write(new byte[] { 0x66, 0x01, 0x00, (byte) (0x55 - 0x67) }); // raw mode
        // The connect command carries commandPrefix and then 00 FA.
        expect(frame(0x50, WisePadController.commandPrefix, 0x00, 0xFA));
        // Data 03 21 is reported as firmware 3.33 (0x21 is 33).
        send(frame(0x51, 0x03, 0x21));
        expect(shortFrame(0x51, 0x00));
    }

    /**
     * Each int is cut to its low byte; the second frame byte is always 0 here.
     */
    public static String frame(int cmd, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        return HexUtil.toHexString(HexUtil.frame((byte) cmd, (byte) 0, d));
    }

    public static String shortFrame(int cmd, int status) {
        return HexUtil.toHexString(HexUtil.shortFrame((byte) cmd, (byte) status));
    }

    public void send(String frameHex) throws Exception {
        // wrap adds the AA..BB markers and the CC escapes that readFrame removes on the way in.
        toHost.write(HexUtil.wrap(HexUtil.hexToBytes(frameHex)));
        toHost.flush();
    }

    public void expect(String frameHex) throws Exception {
        assertEquals(frameHex, readFrame());
    }

    /** One AA..BB packet from the host, unescaped, as hex. */
    public String readFrame() throws Exception {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        assertEquals(0xAA, read(1)[0] & 0xFF);
        // Bytes are read until BB; a CC byte means the next byte is data, even if it equals AA, BB
        // or CC.
        for (int b = read(1)[0] & 0xFF; b != 0xBB; b = read(1)[0] & 0xFF) {
            f.write(b == 0xCC ? read(1)[0] : b);
        }
        return HexUtil.toHexString(f.toByteArray());
    }

    private byte[] read(int n) throws Exception {
        byte[] b = new byte[n];
        // 3000 ms is the longest wait for the requested bytes before the test fails.
        long end = System.currentTimeMillis() + 3000;
        for (int i = 0; i < n; ) {
            if (fromHost.available() > 0) {
                b[i++] = (byte) fromHost.read();
            } else if (System.currentTimeMillis() > end) {
                throw new AssertionError("the host sent nothing");
            } else {
                idle();
            }
        }
        return b;
    }

    /**
     * Sleeps 20 ms and then runs whatever is queued on the main looper, so the controller's
     * main-thread work can go on between polls.
     */
    public static void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
