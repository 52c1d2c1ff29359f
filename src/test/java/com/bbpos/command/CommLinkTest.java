/*
 * Drives the controller over two in-memory pipes while the test itself plays the reader's side of
 * the link. Each test calls a controller method, answers the handshake, reads the request chunk by
 * chunk through request, replies through answer, and then waits on the recorded listener calls
 * with await. The events list is the state shared between the proxy handler, which appends every
 * callback, and await, which consumes them. The static CommLink.slowLink is set before connecting
 * and cleared after, so other test classes see its default.
 */
package com.bbpos.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The facade on serial streams, the test playing the reader: handshake, requests cut into
 * acknowledged chunks (with a "send again from" answer and a duplicate acknowledgement), answers in acknowledged parts decoded
 * into the listener's callbacks, and the reader's own requests during a transaction.
 */
@RunWith(RobolectricTestRunner.class)
public class CommLinkTest {
    private final List<Object[]> events = new ArrayList<Object[]>();
    private BBDeviceController controller;
    private DataInputStream fromHost;
    private OutputStream toHost;

    @Before
    public void connect() throws IOException {
        CommLink.slowLink = true; // 6 s per answer: a busy test machine does not trigger resends
        // Every call on the handler, whatever the method, is recorded as its name and argument
        // array and does nothing else, so the tests read results only from events.
        BBDeviceController.ReaderHandler handler = (BBDeviceController.ReaderHandler) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {BBDeviceController.ReaderHandler.class},
                (proxy, method, args) -> events.add(new Object[] {method.getName(), args}));
        controller = new BBDeviceController(RuntimeEnvironment.getApplication(), handler);
        Pipe in = new Pipe();
        Pipe out = new Pipe();
        toHost = in.out;
        fromHost = new DataInputStream(out.in);
        // The controller reads from in.in and writes to out.out, so bytes written to toHost reach
        // the controller and everything it sends is read from fromHost.
        controller.connectSerialStreams(in.in, out.out);
    }

    /** A byte pipe any thread may write to (piped streams fail once a writing thread ends). */
    private static final class Pipe {
        /**
         * Unbounded queue of byte values 0 to 255: writes never block and reads wait on take, so
         * writer and reader may run on any threads.
         */
        final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();
        final OutputStream out = new OutputStream() {
            @Override
            public void write(int b) {
                bytes.add(b & 0xFF);
            }
        };
        final InputStream in = new InputStream() {
            @Override
            public int read() throws IOException {
                try {
                    // Blocks until a byte arrives; the stream never reports end of data, and only
                    // an interrupt ends a waiting read, as an IOException.
                    return bytes.take();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }

            @Override
            public int available() {
                return bytes.size();
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // Waits for the first byte, then copies only what is already queued without
                // waiting. For example, with len 8 and three bytes queued it returns 3.
                b[off] = (byte) read();
                int n = 1;
                Integer next;
                while (n < len && (next = bytes.poll()) != null) {
                    b[off + n++] = (byte) next.intValue();
                }
                return n;
            }
        };
    }

    @After
    public void disconnect() {
        CommLink.slowLink = false;
        controller.stopSerial();
        controller.release();
    }

    private void send(byte[] frame) throws IOException {
        toHost.write(frame);
        toHost.flush();
    }

    private byte[] readFrame() throws IOException {
        byte[] head = new byte[4];
        fromHost.readFully(head);
        // Bytes 2 and 3 hold the payload length big-endian, and the frame is 4 header bytes, the
        // payload and one check byte: for header 50 80 00 03 that is 4 + 3 + 1 = 8 bytes. copyOf
        // keeps the header and zero-fills the rest for readFully.
        byte[] frame = Arrays.copyOf(head, 5 + ((head[2] & 0xFF) << 8 | (head[3] & 0xFF)));
        fromHost.readFully(frame, 4, frame.length - 4);
        // The last byte must equal Checksum.compute over all bytes before it.
        assertEquals("check byte", Checksum.compute(Arrays.copyOf(frame, frame.length - 1)), frame[frame.length - 1]);
        return frame;
    }

    /** Answers the handshake: product id 1234, packets of at most 12 bytes (chunks of 6). */
    private void handshake() throws IOException {
        // The controller opens with this frame before its request. Only the first seven bytes are
        // compared, because readFrame has already verified the check byte.
        assertArrayEquals(new byte[] {0x50, (byte) 0x80, 0, 3, 0, 1, 0}, Arrays.copyOf(readFrame(), 7));
        // The trailing 00 is overwritten by the checksum of the bytes before it, and the whole
        // reply then goes out as one link frame with count 1 and index 0.
        byte[] answer = ByteUtil.hexToBytes("5001000008" + "D3021234DF3A010C" + "00");
        answer[answer.length - 1] = Checksum.compute(Arrays.copyOf(answer, answer.length - 1));
        send(CommandCode.linkFrame(0, false, 1, 0, answer));
    }

    /** Takes one request chunk by chunk, acknowledging each; asks once for all again when askAgain. */
    private ProtocolFrame request(boolean askAgain) throws IOException {
        byte[][] chunks = new byte[16][];
        while (true) {
            byte[] frame = readFrame();
            if (frame[0] == 0x50) {
                continue; // the handshake again, sent before the answer came in
            }
            // Byte 1 carries count minus one in its high nibble and the chunk index in its low
            // nibble, so 0x21 means three chunks, this one at index 1.
            int count = ((frame[1] >> 4) & 0xF) + 1;
            int index = frame[1] & 0xF;
            // Chunk 0 is already stored at this point, and the first sight of chunk 1 is answered
            // with resend-from-0 instead of an acknowledgement. The controller must then send
            // chunk 0 again with the 0x40 resend flag. That copy is acknowledged but not stored,
            // and chunk 1 is expected anew.
            if (askAgain && index == 1) {
                askAgain = false;
                send(CommandCode.ackFrame(CommandCode.FRAME_RESEND_FROM, count, 0));
                assertEquals("resent chunk 0", 0x40, readFrame()[0] & 0x40);
                send(CommandCode.ackFrame(0, count, 0));
                continue;
            }
            // Each chunk's payload must fit the six bytes set up by the handshake.
            assertTrue(frame.length - 5 <= 6);
            chunks[index] = Arrays.copyOfRange(frame, 4, frame.length - 1);
            send(CommandCode.ackFrame(0, count, index));
            if (index == 0) {
                send(CommandCode.ackFrame(0, count, index)); // a late duplicate must not skip chunk 1
            }
            // The last index completes the request. Chunks are joined in index order and parsed as
            // one ProtocolFrame.
            if (index == count - 1) {
                ByteArrayOutputStream message = new ByteArrayOutputStream();
                for (int i = 0; i < count; i++) {
                    message.write(chunks[i]);
                }
                return new ProtocolFrame(message.toByteArray());
            }
        }
    }

    /** Sends a message of the reader in two parts, each acknowledged by the host. */
    private void answer(byte[] code, String tlv) throws IOException {
        // The reader's message is serialized whole and then cut at length / 2, so an 11-byte
        // message goes as 5 and 6 bytes. Each half must be acknowledged with exactly ackFrame(0,
        // 2, index) before the next one goes.
        byte[] message = new ProtocolFrame(code, (byte) 0, (byte) 0, ByteUtil.hexToBytes(tlv)).serialize();
        int half = message.length / 2;
        send(CommandCode.linkFrame(0, false, 2, 0, Arrays.copyOf(message, half)));
        assertArrayEquals(CommandCode.ackFrame(0, 2, 0), readFrame());
        send(CommandCode.linkFrame(0, false, 2, 1, Arrays.copyOfRange(message, half, message.length)));
        assertArrayEquals(CommandCode.ackFrame(0, 2, 1), readFrame());
    }

    /**
     * Polls up to 300 times, 10 ms apart, idling the main looper each round so that callbacks
     * posted there are delivered. It iterates over a copy so the handler may append meanwhile, and
     * it removes the matched event so a later await for the same name finds the next one.
     */
    private Object[] await(String callback) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] event : new ArrayList<Object[]>(events)) {
                if (callback.equals(event[0])) {
                    events.remove(event);
                    return (Object[]) event[1];
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + callback + " in " + events.size() + " events");
    }

    @Test
    public void deviceInfoGoesOutInAcknowledgedChunksAndItsAnswerIsDecoded() throws Exception {
        // stopScan is what sends GET_DEVICE_INFO here, as the header check below shows.
        controller.stopScan();
        handshake();
        // Asking for a resend covers both the chunk 0 repeat and the duplicate acknowledgement
        // within one request.
        ProtocolFrame request = request(true);
        assertArrayEquals(CommandCode.GET_DEVICE_INFO, request.getHeader());
        assertEquals("DF0A", ByteUtil.bytesToHex(request.getData()).substring(0, 4));
        // D3021234 gives productId 1234 and D7 gives firmwareVersion 1.2.3. The four-byte DF826E
        // value comes back as the serial number AB.
        answer(CommandCode.responseTo(CommandCode.GET_DEVICE_INFO), "D3021234" + "D705312E322E33" + "DF826E0441420000");
        Hashtable info = (Hashtable) await("onReturnDeviceInfo")[0];
        assertEquals("1234", info.get("productId"));
        assertEquals("1.2.3", info.get("firmwareVersion"));
        assertEquals("AB", info.get("serialNumber"));
    }

    @Test
    public void swipedCardComesBackWithItsResultAndTrackTable() throws Exception {
        Hashtable<String, Object> check = new Hashtable<String, Object>();
        check.put("checkCardMode", BBDeviceController.CardInputMode.SWIPE);
        check.put("checkCardTimeout", Integer.valueOf(30));
        controller.checkCard(check);
        handshake();
        ProtocolFrame request = request(false);
        // A timeout of 30 becomes DF60011E, one byte 0x1E, and SWIPE's ordinal 0 gives DF0E0100.
        assertArrayEquals(CommandCode.CHECK_CARD, request.getHeader());
        // serial block size, the mode's ordinal, the timeout
        assertEquals("DF39020100" + "DF0E0100" + "DF60011E", ByteUtil.bytesToHex(request.getData()));
        // DF54 with length 0x0F wraps 5A (1 + 1 + 8 bytes) and 5F24 (2 + 1 + 2 bytes), which is 10
        // + 5 = 15. The result table still keys them flat as 5A and 5F24, and DF510104 maps to
        // MCR.
        answer(CommandCode.responseTo(CommandCode.CHECK_CARD), "DF510104" + "DF540F" + "5A084761739001010010" + "5F2402" + "2512");
        Object[] result = await("onReturnCheckCardResult");
        assertEquals(BBDeviceController.CardCheckResult.MCR, result[0]);
        assertEquals("4761739001010010", ((Hashtable) result[1]).get("5A"));
        assertEquals("2512", ((Hashtable) result[1]).get("5F24"));
    }

    @Test
    public void transactionAnswersTheReadersRequestsAndEndsWithItsResult() throws Exception {
        Hashtable<String, Object> start = new Hashtable<String, Object>();
        start.put("emvOption", BBDeviceController.EmvOptionEnum.START);
        controller.startEmvWithOption(start);
        handshake();
        // No response to EMV_START_TRANSACTION is sent; the reader's own REQUEST_SET_AMOUNT
        // message follows directly.
        assertArrayEquals(CommandCode.EMV_START_TRANSACTION, request(false).getHeader());
        answer(CommandCode.REQUEST_SET_AMOUNT, "");
        await("onRequestSetAmount");
        Hashtable<String, Object> amount = new Hashtable<String, Object>();
        amount.put("amount", "12.50");
        amount.put("currencyCode", "840");
        amount.put("transactionType", BBDeviceController.TransactionKind.GOODS);
        // Returns true, and SET_AMOUNT is the next request the reader side reads.
        assertTrue(controller.startTransactionWithResult(amount));
        ProtocolFrame setAmount = request(false);
        assertArrayEquals(CommandCode.SET_AMOUNT, setAmount.getHeader());
        // DF24 with length 0x0F holds 15 bytes: amount 12.50 as the twelve digits 000000001250, a
        // zero cashback, currency 0840 and transaction type 00.
        assertEquals("DF240F000000001250000000000000084000", ByteUtil.bytesToHex(setAmount.getData()));
        answer(CommandCode.TRANSACTION_RESULT, "DF520102");
        assertEquals(BBDeviceController.TransactionResult.DECLINED, await("onReturnTransactionResult")[0]);
        // a refused request ends with the reader's status as the listener's error
        controller.stopKeyEntry();
        // stopKeyEntry sends GET_KSN; the request is read and acknowledged but its content is not
        // checked.
        request(false);
        // A DF01 status in the answer turns into onError instead of a KSN callback, and 02 maps to
        // DEVICE_BUSY.
        answer(CommandCode.responseTo(CommandCode.GET_KSN), "DF010102");
        assertEquals(BBDeviceController.ErrorCode.DEVICE_BUSY, await("onError")[0]);
    }
}
