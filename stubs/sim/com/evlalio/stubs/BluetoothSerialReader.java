/*
 * Stand-in for the serial card reader that com.evlalio.bluetooth talks to over a Bluetooth classic
 * (RFCOMM) socket. It sits behind Robolectric's BluetoothSocket shadow: it reads what the code
 * writes from the socket's output sink and answers through the socket's input feeder.
 *
 * Frames are STX, 'S' or 'R', command byte, body, ETX, XOR check byte (Checksum.computeLrc).
 * The reader keeps one register per command byte:
 *  - 'S' cmd body: stores the body under cmd and answers the read-back frame STX 'R' cmd body ETX chk;
 *  - 'R' cmd: answers the read-back frame of what is stored under cmd, or ACK (0x06) if nothing is;
 *  - a frame whose check byte is wrong: NAK (0x15).
 */
package com.evlalio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import com.bbpos.task.Checksum;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.shadows.ShadowBluetoothSocket;

public class BluetoothSerialReader implements Runnable {
    private static final UUID SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Registers by command byte: the body bytes between the command byte and ETX. */
    public final Map<Integer, byte[]> registers = new ConcurrentHashMap<>();
    private final BluetoothSocket socket;
    private final ShadowBluetoothSocket shadow;
    private final Thread thread = new Thread(this, "bluetooth-serial-reader");
    private volatile boolean off;

    /** Listens on the socket Robolectric hands out for RFCOMM connects to any device. */
    public BluetoothSerialReader(BluetoothDevice device) throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SPP);
        shadow = shadowOf(socket);
        thread.setDaemon(true);
        thread.start();
    }

    /** Connects fail with this reason (reader out of range): the shadow throws it on a closed socket. */
    public void refuseConnections(String reason) throws IOException {
        shadow.setConnectException(new IOException(reason));
        socket.close();
    }

    /** The reader powers off: the link drops. */
    public void powerOff() {
        off = true;
        try {
            shadow.getInputStreamFeeder().close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        InputStream in = shadow.getOutputStreamSink();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        while (!off) {
            int b;
            try {
                b = in.read();
            } catch (IOException e) {
                // The pipe blames a finished writer thread; keep listening while the socket is open.
                if (!socket.isConnected()) break;
                sleep();
                continue;
            }
            if (b < 0) break;
            if (frame.size() == 0 && b != 0x02) continue;
            frame.write(b);
            byte[] f = frame.toByteArray();
            int n = f.length;
            boolean etx = n >= 4 && f[n - 2] == 0x03;
            if (etx && (byte) b == Checksum.computeLrc(Arrays.copyOf(f, n - 1))) {
                answer(f);
                frame.reset();
            } else if (etx && (f[1] == 'R' || n == (f[3] & 0xFF) + 6)) {
                write(new byte[] {0x15}); // whole frame, wrong check byte
                frame.reset();
            }
        }
        powerOff();
    }

    private void answer(byte[] f) {
        int cmd = f[2] & 0xFF;
        if (f[1] == 'S') registers.put(cmd, Arrays.copyOfRange(f, 3, f.length - 2));
        byte[] body = registers.get(cmd);
        if (body == null) {
            write(new byte[] {0x06});
            return;
        }
        byte[] out = new byte[body.length + 5];
        out[0] = 0x02;
        out[1] = 'R';
        out[2] = (byte) cmd;
        System.arraycopy(body, 0, out, 3, body.length);
        out[out.length - 2] = 0x03;
        out[out.length - 1] = Checksum.computeLrc(Arrays.copyOf(out, out.length - 1));
        write(out);
    }

    private void write(byte[] b) {
        try {
            OutputStream out = shadow.getInputStreamFeeder();
            out.write(b);
            out.flush();
        } catch (IOException e) {
            off = true;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
