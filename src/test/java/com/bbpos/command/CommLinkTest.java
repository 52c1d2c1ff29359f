package com.bbpos.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.task.Checksum;

import java.io.DataInputStream;
import java.io.IOException;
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
 * The link on serial streams: handshake, a request cut into acknowledged chunks (with a "send
 * again from" answer), and a two-part answer acknowledged and decoded into the listener's table.
 */
@RunWith(RobolectricTestRunner.class)
public class CommLinkTest {
    private final List<Object[]> events = new ArrayList<Object[]>();
    private DataInputStream fromHost;
    private OutputStream toHost;

    private void send(byte[] frame) throws IOException {
        toHost.write(frame);
        toHost.flush();
    }

    private byte[] readFrame() throws IOException {
        byte[] head = new byte[4];
        fromHost.readFully(head);
        byte[] rest = new byte[((head[2] & 0xFF) << 8 | (head[3] & 0xFF)) + 1];
        fromHost.readFully(rest);
        byte[] frame = Arrays.copyOf(head, 4 + rest.length);
        System.arraycopy(rest, 0, frame, 4, rest.length);
        assertEquals("check byte", Checksum.compute(Arrays.copyOf(frame, frame.length - 1)), frame[frame.length - 1]);
        return frame;
    }

    @Test
    public void deviceInfoGoesOutInAcknowledgedChunksAndItsAnswerIsDecoded() throws Exception {
        BBDeviceController.ReaderHandler handler = (BBDeviceController.ReaderHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BBDeviceController.ReaderHandler.class},
                (proxy, method, args) -> {
                    events.add(new Object[] {method.getName(), args});
                    return null;
                });
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), handler);
        PipedInputStream hostIn = new PipedInputStream(4096);
        toHost = new PipedOutputStream(hostIn);
        PipedOutputStream hostOut = new PipedOutputStream();
        fromHost = new DataInputStream(new PipedInputStream(hostOut, 4096));
        controller.connectSerialStreams(hostIn, hostOut);
        byte[][] chunks = new byte[16][];
        int[] total = new int[1];
        Thread reader = new Thread(() -> {
            try {
                byte[] hello = readFrame();
                assertArrayEquals(new byte[] {0x50, (byte) 0x80, 0, 3, 0, 1, 0}, Arrays.copyOf(hello, 7));
                // handshake answer: product id 1234, packets of at most 12 bytes (chunks of 6)
                byte[] tlv = ByteUtil.hexToBytes("D3021234DF3A010C");
                byte[] answer = new byte[5 + tlv.length + 1];
                answer[0] = 0x50;
                answer[1] = 0x01;
                answer[4] = (byte) tlv.length;
                System.arraycopy(tlv, 0, answer, 5, tlv.length);
                answer[answer.length - 1] = Checksum.compute(Arrays.copyOf(answer, answer.length - 1));
                send(CommandCode.linkFrame(0, false, 1, 0, answer));
                boolean askedAgain = false;
                while (true) {
                    byte[] frame = readFrame();
                    if (frame[0] == 0x50) {
                        continue; // the handshake again, sent before the answer came in
                    }
                    int count = ((frame[1] >> 4) & 0xF) + 1;
                    int index = frame[1] & 0xF;
                    if (index == 1 && !askedAgain) {
                        // the reader asks for everything from chunk 0 again
                        askedAgain = true;
                        send(CommandCode.ackFrame(CommandCode.FRAME_RESEND_FROM, count, 0));
                        continue;
                    }
                    if (askedAgain && index == 0) {
                        assertEquals("resend flag", 0x40, frame[0] & 0x40);
                    }
                    chunks[index] = Arrays.copyOfRange(frame, 4, frame.length - 1);
                    total[0] = count;
                    send(CommandCode.ackFrame(0, count, index));
                    if (index == count - 1) {
                        break;
                    }
                }
                byte[] reply = new ProtocolFrame(CommandCode.responseTo(CommandCode.GET_DEVICE_INFO), (byte) 0, (byte) 0,
                        ByteUtil.hexToBytes("D3021234" + "D705312E322E33" + "DF826E0441420000")).serialize();
                int half = reply.length / 2;
                send(CommandCode.linkFrame(0, false, 2, 0, Arrays.copyOf(reply, half)));
                assertArrayEquals(CommandCode.ackFrame(0, 2, 0), readFrame());
                send(CommandCode.linkFrame(0, false, 2, 1, Arrays.copyOfRange(reply, half, reply.length)));
                assertArrayEquals(CommandCode.ackFrame(0, 2, 1), readFrame());
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        });
        reader.start();
        controller.stopScan();
        for (int i = 0; i < 300 && deviceInfo() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        reader.join(2000);

        // the request went out whole, in order, in chunks of at most 6 bytes
        java.io.ByteArrayOutputStream sent = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < total[0]; i++) {
            assertEquals(true, chunks[i].length <= 6);
            sent.write(chunks[i]);
        }
        ProtocolFrame request = new ProtocolFrame(sent.toByteArray());
        assertArrayEquals(CommandCode.GET_DEVICE_INFO, request.getHeader());
        assertEquals("DF0A", ByteUtil.bytesToHex(request.getData()).substring(0, 4));
        Hashtable info = deviceInfo();
        assertEquals("1234", info.get("productId"));
        assertEquals("1.2.3", info.get("firmwareVersion"));
        assertEquals("AB", info.get("serialNumber"));
        controller.stopSerial();
        controller.release();
    }

    private Hashtable deviceInfo() {
        for (Object[] event : new ArrayList<Object[]>(events)) {
            if ("onReturnDeviceInfo".equals(event[0])) {
                return (Hashtable) ((Object[]) event[1])[0];
            }
        }
        return null;
    }
}
