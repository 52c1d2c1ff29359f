/*
 * Drives BBDeviceController end to end against fake readers and checks both the listener callbacks
 * and the bytes on the wire. A dynamic proxy records every listener call into calls, and waitFor,
 * lastArgs and called search that list, with waitFor idling the Robolectric main looper so posted
 * callbacks are delivered. In the serial tests a daemon thread running runReader plays the reader:
 * it takes the raw 13-byte handshake, reassembles chunked link frames into whole requests in
 * received, and answers with frames built by link and ack. The Bluetooth test instead reads and
 * feeds the shadow socket's streams directly.
 */
package com.bbpos.app.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs over a serial link to a reader on piped streams: the handshake, requests cut into chunks
 * (with a "send again from" request), answers in several acknowledged parts.
 */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceControllerTest {
    /**
     * Each entry is {method name, argument array}; the array is null for a call with no arguments,
     * because Proxy passes null then. Guarded by its own lock since callbacks and the test thread
     * both touch it.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Written by the reader thread and read by the test thread: index 0 is the handshake, then
     * each whole request in arrival order, so get(1) is device info, get(2) the TLV command,
     * get(3) check card and get(4) the first APDU.
     */
    private final List<byte[]> received = java.util.Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because runReader increments it and the test asserts it; it stays at most 1, since
     * chunk 1 is refused only while it is 0.
     */
    private volatile int resent = 0;

    @Test
    public void deviceInfoComesBackFromAMultipartAnswer() throws Exception {
        PipedInputStream hostIn = new PipedInputStream(4096);
        PipedOutputStream readerOut = new PipedOutputStream(hostIn);
        PipedInputStream readerIn = new PipedInputStream(4096);
        PipedOutputStream hostOut = new PipedOutputStream(readerIn) {
            @Override
            public void write(byte[] b, int off, int len) throws java.io.IOException {
                super.write(b, off, len);
                flush(); // wakes the reader at once (a piped read otherwise polls once a second)
            }
        };
        // A daemon thread, so a read still blocked on the pipe when the test ends does not keep
        // the JVM alive.
        Thread reader = new Thread(() -> runReader(readerIn, readerOut));
        reader.setDaemon(true);
        reader.start();

        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener());
        controller.startSerial(hostIn, hostOut);
        controller.getDeviceInfo();

        Hashtable<?, ?> info = (Hashtable<?, ?>) waitFor("onReturnDeviceInfo", Hashtable.class);
        assertNotNull("no device info", info);
        assertEquals("1.2.3", info.get("firmwareVersion"));
        assertEquals("WPX-0042", info.get("serialNumber"));
        assertEquals("3.90", info.get("batteryLevel"));
        assertEquals("80", info.get("batteryPercentage"));
        assertEquals("true", info.get("isCharging"));
        // the handshake, then the request: GET_DEVICE_INFO with the check byte over the message
        byte[] request = received.get(1);
        assertArrayEquals(CommandCode.GET_DEVICE_INFO, Arrays.copyOf(request, 2));
        assertEquals(Checksum.compute(Arrays.copyOf(request, request.length - 1)), request[request.length - 1]);

        // a command longer than the reader's packet size goes in chunks; the reader asks once for
        // chunk 1 again and echoes the whole command's data
        String tlv = HexUtil.encodeTlv("0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789", "DF2B");
        controller.sendCommandString(tlv);
        assertEquals(tlv, waitFor("f", String.class));
        // Equality with the full encoding shows the re-sent chunk 1 was taken once and no chunk
        // was lost or doubled.
        assertArrayEquals(new Command(CommandCode.TLV_COMMAND, (byte) 0, (byte) 0, HexUtil.hexToBytes(tlv)).encode(), received.get(2));
        assertEquals(1, resent);

        // check card: the request carries the block size first, then the mode; the answer's card data is named
        Hashtable<String, Object> check = new Hashtable<>();
        check.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
        controller.startCheckCard(check);
        assertEquals(BBDeviceController.CardEvent.MCR, waitFor("onReturnCheckCardResult", BBDeviceController.CardEvent.class));
        // Index 1 is the second listener argument, the card data table, taken from the latest
        // matching call.
        Hashtable<?, ?> card = (Hashtable<?, ?>) lastArgs("onReturnCheckCardResult", 1);
        assertEquals("41111111", card.get("maskedPAN"));
        assertEquals("DOE/J", card.get("cardholderName"));
        assertEquals("DF39020100" + "DF0E0100", HexUtil.toHexString(Command.decode(received.get(3)).getData()));

        // a batch of APDUs goes one at a time; the answers come back together, by key
        Hashtable<Integer, String[]> apdus = new Hashtable<>();
        apdus.put(2, new String[] {"01", "0102030405060A", "00B2"});
        apdus.put(1, new String[] {"01", "0102030405060B", "00A4"});
        controller.setIndexedArrays(apdus);
        Hashtable<?, ?> results = (Hashtable<?, ?>) waitFor("onReturnViposBatchExchangeApduResult", Hashtable.class);
        assertEquals("00A4", results.get(1));
        assertEquals("00B2", results.get(2));
        // The reader answers each APDU with the request's hex from character 22 on: DF2B0A (6)
        // plus 14 data characters plus 01 makes 22, leaving 00A4, which is why key 1 maps to 00A4.
        assertEquals("DF2B0A" + "0102030405060B" + "01" + "00A4", HexUtil.toHexString(Command.decode(received.get(4)).getData()));
        controller.stopSerialMode();
    }

    @Test
    public void releaseResourcesStopsTheSerialLink() throws Exception {
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener());
        // The input pipe has a connected writer that never writes, so the link stays open until
        // releaseResources ends it.
        controller.startSerial(new PipedInputStream(new PipedOutputStream()), new ByteArrayOutputStream());
        controller.releaseResources();
        assertEquals(BBDeviceController.DeviceMode.NONE, controller.deviceHandler.getCurrentMode());
    }

    @Test
    public void bluetooth2HandshakeIsWrappedAndConnects() throws Exception {
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener());
        controller.connectBluetooth2(device, socket);
        // Everything the controller has written to the socket.
        InputStream fromHost = shadowOf(socket).getOutputStreamSink();
        ByteArrayOutputStream wrapped = new ByteArrayOutputStream();
        int b;
        // Collects bytes up to the 0xBB end marker; the leading 0xAA stays in the frame.
        while ((b = fromHost.read()) != 0xBB) {
            wrapped.write(b);
        }
        // AA, then 50 80 00 03 <audio header> <block size 100> <check byte> with AA/BB/CC escaped by CC
        byte[] frame = wrapped.toByteArray();
        assertEquals((byte) 0xAA, frame[0]);
        byte[] body = HexUtil.hexToBytes("50800003020064");
        assertEquals(HexUtil.toHexString(body) + String.format("%02X", Checksum.compute(body)),
                HexUtil.toHexString(Arrays.copyOfRange(frame, 1, frame.length)).replace("CCAA", "AA").replace("CCBB", "BB").replace("CCCC", "CC"));
        // Fed as if the reader had answered over the socket.
        shadowOf(socket).getInputStreamFeeder().write(handshakeReply());
        // Up to 500 rounds of 10 ms, idling the main looper so the connected callback can be
        // posted and run.
        for (int i = 0; i < 500 && !called("onBTv2Connected"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("not connected", called("onBTv2Connected"));
        assertEquals(BBDeviceController.DeviceMode.BLUETOOTH_2, controller.getCurrentMode());
    }

    @Test
    public void silentReaderGetsTheHandshakeThreeTimesMoreThenTimeout() throws Exception {
        // Nothing is ever written to readerOut, so the controller hears no reply at all.
        PipedInputStream hostIn = new PipedInputStream();
        PipedOutputStream readerOut = new PipedOutputStream(hostIn);
        ByteArrayOutputStream heard = new ByteArrayOutputStream();
        // Collects every byte the controller sends; write is synchronized on this stream so the
        // size check below can read it under the same lock.
        OutputStream hostOut = new OutputStream() {
            @Override
            public synchronized void write(int b) {
                heard.write(b);
            }
        };
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener());
        controller.startSerial(hostIn, hostOut);
        controller.getDeviceInfo();
        assertEquals(BBDeviceController.ErrorCode.TIMEOUT, waitFor("onError", BBDeviceController.ErrorCode.class));
        synchronized (hostOut) {
            // 13 bytes per handshake: the first send plus three repeats before TIMEOUT.
            assertEquals(4 * 13, heard.size());
        }
        readerOut.close();
    }

    @Test
    public void olderAudioReaderEventsAreTranslated() throws Exception {
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener());
        // The calls below use the older EmvSwipeController enums; each assert pins one to its
        // BBDeviceController counterpart.
        EventForwarder forwarder = new EventForwarder(controller);
        Hashtable<String, String> track = new Hashtable<>();
        forwarder.onReturnCheckCardResult(com.bbpos.emvswipe.EmvSwipeController.CheckCardResult.TRACK2_ONLY, track);
        forwarder.onError(com.bbpos.emvswipe.EmvSwipeController.Error.INPUT_ZERO_VALUES, "");
        forwarder.onRequestDisplayText(com.bbpos.emvswipe.EmvSwipeController.DisplayText.ENTER_PIN);
        forwarder.onReturnTransactionResult(com.bbpos.emvswipe.EmvSwipeController.TransactionResult.DEVICE_ERROR);
        // waitFor looks each event up by method name, so these asserts need not match the order
        // the events were sent in.
        assertEquals(BBDeviceController.CardEvent.MCR, waitFor("onReturnCheckCardResult", BBDeviceController.CardEvent.class));
        assertEquals(BBDeviceController.ErrorCode.INPUT_INVALID, waitFor("onError", BBDeviceController.ErrorCode.class));
        assertEquals(BBDeviceController.ConnectionHandler.ENTER_PIN, waitFor("onRequestDisplayText", BBDeviceController.ConnectionHandler.class));
        assertEquals(BBDeviceController.TransactionEvent.DECLINED, waitFor("onReturnTransactionResult", BBDeviceController.TransactionEvent.class));
    }

    private boolean called(String method) {
        synchronized (calls) {
            for (Object[] c : calls) {
                // A null argument array matches only a call with no arguments, which is how
                // onBTv2Connected is detected.
                if (c[0].equals(method) && c[1] == null) {
                    return true;
                }
            }
        }
        return false;
    }

    private BBDeviceController.ControllerListener listener() {
        // Every listener method is answered with null after the call is recorded.
        return (BBDeviceController.ControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BBDeviceController.ControllerListener.class}, (p, m, a) -> {
                    synchronized (calls) {
                        calls.add(new Object[] {m.getName(), a});
                    }
                    return null;
                });
    }

    /** The reader's answer to the handshake: 50 01, product id, KSN and a maximum packet size of 0x20. */
    private static byte[] handshakeReply() {
        byte[] tlv = HexUtil.hexToBytes("D3025750D7024B53DF3A020020");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        // Header 50 01, two zero bytes, then the TLV length as one byte (13 here).
        payload.write(new byte[] {0x50, 0x01, 0x00, 0x00, (byte) tlv.length}, 0, 5);
        payload.write(tlv, 0, tlv.length);
        // The check byte covers the header and TLV; the whole payload then travels as one
        // unchunked link frame with total and index 0.
        payload.write(Checksum.compute(payload.toByteArray()));
        return link(0, 0, payload.toByteArray());
    }

    private Object lastArgs(String method, int index) {
        synchronized (calls) {
            // Searches newest first, so the latest matching call wins, unlike waitFor; calls with
            // too few arguments are passed over.
            for (int i = calls.size() - 1; i >= 0; i--) {
                Object[] c = calls.get(i);
                if (c[0].equals(method) && c[1] != null && ((Object[]) c[1]).length > index) {
                    return ((Object[]) c[1])[index];
                }
            }
        }
        return null;
    }

    /** The first argument of the first call of the listener method whose first argument has the type. */
    private Object waitFor(String method, Class<?> type) throws InterruptedException {
        // About 10 s in 10 ms steps; on timeout it returns null so the caller's assertion fails
        // rather than hanging. The earliest matching call is returned.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (calls) {
                for (Object[] c : calls) {
                    // The type check lets calls of the same method with a different first argument
                    // be told apart.
                    if (c[0].equals(method) && c[1] != null && type.isInstance(((Object[]) c[1])[0])) {
                        return ((Object[]) c[1])[0];
                    }
                }
            }
            Thread.sleep(10);
        }
        return null;
    }

    /** A reader on the other end of the serial link: answers the handshake and the device info request. */
    private void runReader(InputStream in, OutputStream out) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            int taken = 0;
            byte[] b = new byte[256];
            while (true) {
                // Blocks until bytes arrive; -1 means the writing side closed, which ends the
                // reader.
                int n = in.read(b);
                if (n < 0) {
                    return;
                }
                buffer.write(b, 0, n);
                byte[] data = buffer.toByteArray();
                // The handshake arrives as raw bytes, not link framed, so the first 13 bytes are
                // taken whole.
                if (received.isEmpty()) {
                    if (data.length < 13) {
                        continue;
                    }
                    received.add(Arrays.copyOf(data, 13));
                    buffer.reset();
                    out.write(handshakeReply());
                    continue;
                }
                // A link frame is a 4-byte header, length data bytes and one check byte; the loop
                // runs only while a whole frame is buffered, e.g. length 0x001B needs 32 bytes.
                while (data.length >= 5 && data.length >= 5 + ((data[2] & 0xFF) << 8 | (data[3] & 0xFF))) {
                    int length = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
                    // The high nibble holds the chunk count minus one, the low nibble this chunk's
                    // index.
                    int count = (data[1] >> 4 & 0xF) + 1;
                    int index = data[1] & 0xF;
                    byte[] chunk = Arrays.copyOfRange(data, 4, 4 + length);
                    // Drops the frame including its check byte, which is not verified.
                    data = Arrays.copyOfRange(data, length + 5, data.length);
                    if (length == 0 || index != taken) {
                        continue; // the host's acknowledgement of an answer chunk, or a chunk sent again by its timer
                    }
                    if (index == 1 && resent == 0) {
                        // drop chunk 1 and ask for it again: type 6 names the index
                        resent++;
                        // Type 6 names the chunk to send again; the total nibble repeats count
                        // minus one.
                        out.write(ack(6, count - 1, 1));
                        continue;
                    }
                    message.write(chunk, 0, length);
                    taken++;
                    // Each chunk but the last is acknowledged with type 0 and its own index.
                    if (index < count - 1) {
                        out.write(ack(0, count - 1, index));
                        continue;
                    }
                    // The last chunk completes the request, and taken resets for the next one.
                    received.add(message.toByteArray());
                    message.reset();
                    taken = 0;
                    Command request = Command.decode(received.get(received.size() - 1));
                    // TLV commands are echoed, check card gets a fixed card, APDUs get the tail of
                    // their request; anything else falls through to the device info answer.
                    String reply = Arrays.equals(request.getCode(), CommandCode.TLV_COMMAND) ? HexUtil.toHexString(request.getData())
                            : Arrays.equals(request.getCode(), CommandCode.CHECK_CARD)
                                    ? "DF510104" + HexUtil.encodeTlv("5A0441111111" + HexUtil.encodeTlv("DOE/J", "5F20"), "DF54")
                            : Arrays.equals(request.getCode(), CommandCode.EXCHANGE_APDU) ? "DF5402" + HexUtil.toHexString(request.getData()).substring(22)
                            : null;
                    if (reply != null) {
                        out.write(link(0, 0, new Command(CommandCode.responseTo(request.getCode()), (byte) 0, (byte) 0,
                                HexUtil.hexToBytes(reply)).encode()));
                        continue;
                    }
                    String info = HexUtil.encodeTlv("1.2.3", "D7") + HexUtil.encodeTlv("WPX-0042", "DF826E")
                            + "DF69020F3C" + "DF6A0150" + "DF6B0101";
                    byte[] answer = new Command(CommandCode.responseTo(CommandCode.GET_DEVICE_INFO), (byte) 0, (byte) 0,
                            HexUtil.hexToBytes(info)).encode();
                    // parts is the ceiling of length / 20, e.g. 45 bytes give (45 + 19) / 20 = 3
                    // parts of 20, 20 and 5, each labelled with total parts - 1 and its own index.
                    for (int i = 0, parts = (answer.length + 19) / 20; i < parts; i++) {
                        out.write(link(parts - 1, i, Arrays.copyOfRange(answer, i * 20, Math.min(answer.length, i * 20 + 20))));
                    }
                }
                // Whatever follows the last whole frame stays buffered for the next read.
                buffer.reset();
                buffer.write(data, 0, data.length);
            }
        } catch (Exception e) {
            // the link closed
        }
    }

    private static byte[] ack(int type, int total, int index) {
        // An empty link frame is 5 bytes: header and check byte.
        byte[] f = link(total, index, new byte[0]);
        // Changing the type byte invalidates the check byte, so it is computed again over the
        // first four bytes.
        f[0] = (byte) type;
        f[4] = Checksum.compute(Arrays.copyOf(f, 4));
        return f;
    }

    private static byte[] link(int total, int index, byte[] chunk) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        // Type 0 marks a data frame.
        f.write(0);
        // Both total (count minus one) and index must fit in a nibble, so at most 16 chunks.
        f.write(total << 4 | index);
        // Length goes big-endian in two bytes, matching how runReader reads it.
        f.write(chunk.length >> 8);
        f.write(chunk.length & 0xFF);
        f.write(chunk, 0, chunk.length);
        // The check byte covers the header and the chunk.
        f.write(Checksum.compute(f.toByteArray()));
        return f.toByteArray();
    }
}
