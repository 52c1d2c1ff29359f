/*
 * Stand-in for the card reader behind both newer-protocol facades, com.bbpos.command.BBDeviceController
 * and com.bbpos.app.controller.BBDeviceController (a device, not rebuilt): a reader speaking the
 * framed protocol of com.bbpos.command.CommandCode (the app.controller copy has the same values,
 * plus the 0x80 / 0x71 codes below), over any pair of streams (serial or USB streams), a Bluetooth
 * classic socket (attach(BluetoothSocket)) or a Bluetooth LE link (attach(BluetoothGatt)).
 * It answers the Bluetooth wake-up with 66 01 00 and a check byte (the LRC; 0x55 minus the byte
 * sum for the WisePad controller's classic wake-up, mode byte 01, as its 55-packets end), and the
 * host's announcement (50 80, plain or AA..BB-wrapped; on serial the app.controller channel's
 * message D0 00) with its product id (D3), version (D7) and packet size (DF3A). To the older WisePad
 * controller's connect packet (AA 50 00 .. BB) it gives the same answer AA..BB-wrapped, which hands
 * that controller over to the newer facade. It acknowledges every chunk of a request, sends its
 * own messages in chunks that fit its packet size, each chunk of a message of several after the
 * host acknowledged the last (a message of one chunk is not waited on: the app.controller channel
 * acknowledges only messages of several), and sends again from an index when asked. Every check
 * byte is com.bbpos.task.Checksum.compute.
 *
 * Its answers come from the card presented and the settings given (tag -> hex value):
 * - device info, KSN: the asked tags (DF0A list) it holds; a terminal key (DF1C) is kept as the
 *   "TERMINAL_KEY" setting; read / update terminal setting: one tag
 *   in DF54 / the TLV stored; encrypt data: C2 = the data under 3DES with the "DATA_KEY" setting;
 *   PIN (encrypt PIN): 99 = the ISO format 0 PIN block of DF28 and DF03 (PAN) (clear: it holds no PIN key).
 * - check card: DF51 the result for the asked mode (DF0E: swipe gives MCR, insert ICC, tap
 *   TAP_CARD_DETECTED) and DF54 the card's 5A / 5F24 / 5F20 (a swipe also C0 the KSN, C2 / C3 its
 *   tracks 1 and 2 under DATA_KEY, 5F30 its service code); with no card or one the mode does not
 *   take, the request waits for a card or a cancel (DF59 = the code cancelled).
 * - EMV: asks for the amount (unless DF24 came with the start), the application (when the card has
 *   more than one), the terminal time, the PIN (when the card has one; a wrong PIN shows
 *   INCORRECT_PIN and asks again), then the online process (DF54: 5A, 9F02, 5F2A, 9C, 9A, 9F21, 4F
 *   and 99) and the final confirmation; the result is APPROVED when the host's 8A is "3030" and it
 *   confirmed, DECLINED for another 8A, CANCEL when it did not confirm or cancelled, NOT_ICC for a
 *   card that is not inserted or tapped. Each result goes into its EMV report log.
 * - EMV card data: DF54 the card's data and 5A its number; the inserted card's balance
 *   (DF54) and load and transaction logs (DF54, one DF56 field a record), as the test gives them.
 * - CAPKs (rid + index -> location) listed, found, shown and updated; ICC power on (ATR) and APDUs to the
 *   inserted card (SELECT of one of its AIDs: 9000, else 6A82; other commands 6D00); raw data echoed.
 * - keys typed on its keypad (keyIn, the test's input) serve the next entry on the pad: the PIN
 *   when an EMV transaction asks for one (instead of the host's PIN_ENTRY_RESULT) or when encrypt
 *   PIN comes without DF28 (99 = its ISO-0 block with the card's PAN; no keys: DF58 = 03 timeout);
 *   the app.controller requests 80 02 phone number (DF57 00 and the digits in DF54; none: DF57 03)
 *   and 80 04 enable amount input (answered, then with keys report 71 0D, DF24 = the amount, no
 *   cashback, the 5F2A setting or 0840); 80 06 disable amount input is answered.
 * - 80 08 data block (DF59 0001: DF54 the serial number DF826E, 0002: DF54 the KSN C0); 80 0A device
 *   settings: the TLVs after the kind tag (DF40 / DF41 / DF42) are stored and answered back.
 * A request it cannot serve is answered with DF01 = 01 (not available).
 */
package com.bbpos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import com.bbpos.command.CommandCode;
import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class FramedCardReader {
    /** A card: PAN and expiry (YYMM) as digits, how it is presented (SWIPE, INSERT or TAP), its PIN (or null) and AIDs. */
    public static final class Card {
        final String pan, expiry, holder, presented, pin;
        /** The chip's answer to reset (hex), and the stripe's service code. */
        public String atr = "3B6800000073C84013009000", serviceCode = "201";
        final List<String> aids = new ArrayList<String>();
        final List<String> labels = new ArrayList<String>();
        /** What its stored-value application holds: the balance (TLV hex) and the load and transaction log records (hex). */
        public String balance = "";
        public final List<String> loadLog = new ArrayList<String>(), transactionLog = new ArrayList<String>();

        public Card(String pan, String expiry, String holder, String presented, String pin) {
            this.pan = pan;
            this.expiry = expiry;
            this.holder = holder;
            this.presented = presented;
            this.pin = pin;
        }

        /** Adds an application (AID in hex, its label). */
        public Card application(String aid, String label) {
            aids.add(aid);
            labels.add(label);
            return this;
        }

        String data() {
            return tlv("5A", pan) + tlv("5F24", expiry) + tlv("5F20", hex(holder.getBytes()));
        }

        /** Its magnetic stripe's tracks 1 and 2. */
        String track1() {
            return "%B" + pan + "^" + holder + "^" + expiry + serviceCode + "?";
        }

        String track2() {
            return ";" + pan + "=" + expiry + serviceCode + "?";
        }
    }

    private final Map<String, String> settings;
    private final List<String[]> capks = new ArrayList<String[]>();
    private final List<String> reports = new ArrayList<String>();
    private Card card;
    private DataInputStream in;
    private OutputStream out;
    private Thread thread;
    private final LinkedList<byte[]> outbox = new LinkedList<byte[]>();
    private List<byte[]> outChunks;
    private int outIndex;
    private final List<byte[]> inChunks = new ArrayList<byte[]>();
    private byte[] lastRequest;
    private Integer waitingMode;
    private boolean emv;
    private String amount = "", authCode = "", time = "", pinBlock = "";
    private int app;
    private String keys;
    private String heard = "";
    private boolean wrapped;

    /** The app.controller facade's own codes (com.bbpos.app.controller.CommandCode, package-private there). */
    static final byte[] GET_PHONE_NUMBER = {(byte) 0x80, 0x02}, ENABLE_INPUT_AMOUNT = {(byte) 0x80, 0x04},
            DISABLE_INPUT_AMOUNT = {(byte) 0x80, 0x06}, SEND_DATA_BLOCK = {(byte) 0x80, 0x08},
            SET_DEVICE_SETTINGS = {(byte) 0x80, 0x0A}, AMOUNT_ENTERED = {0x71, 0x0D}, SERIAL_HELLO = {(byte) 0xD0, 0x00};
    /** The tags of its device info when the host names none. */
    private static final String[] INFO_TAGS = {"D3", "D7", "D8", "DF10", "DF25", "DF5D", "DF5E", "DF826E", "DF69", "DF6A", "DF6B", "DF6C"};

    /** settings: tag (hex) to value (hex); D3 product id, DF3A packet size, "DATA_KEY" the data key. */
    public FramedCardReader(Map<String, String> settings) {
        this.settings = new LinkedHashMap<String, String>(settings);
    }

    /** A CAPK the reader holds: its location, RID and index (hex). */
    public synchronized FramedCardReader capk(String location, String rid, String index) {
        capks.add(new String[] {location, rid, index});
        return this;
    }

    /** Presents a card (null removes it); a waiting card check is answered if the card fits. */
    public synchronized void present(Card card) throws IOException {
        this.card = card;
        if (waitingMode != null) {
            checkCard(waitingMode);
        }
    }

    public synchronized String setting(String tag) {
        return settings.get(tag);
    }

    /** Keys the cardholder types on the reader's keypad, for the next entry on the pad. */
    public synchronized void keyIn(String keys) {
        this.keys = keys;
    }

    /** The last whole request (or announcement) the host sent, as hex. */
    public synchronized String heard() {
        return heard;
    }

    /**
     * The socket's input as the reader feeds it, for tests that name this shadow: Robolectric's own
     * socket input is a piped stream that refuses bytes once a thread that read it has ended, as the
     * WisePad controller's reading thread does when it hands the socket over.
     */
    @Implements(BluetoothSocket.class)
    public static class SocketShadow extends ShadowBluetoothSocket {
        static final Map<BluetoothSocket, BytePipe> INPUTS = new java.util.concurrent.ConcurrentHashMap<BluetoothSocket, BytePipe>();
        @RealObject private BluetoothSocket socket;

        @Implementation
        @Override
        protected InputStream getInputStream() {
            BytePipe input = INPUTS.get(socket);
            return input != null ? input.in : super.getInputStream();
        }
    }

    /** Answers at the far end of a Bluetooth classic socket (Robolectric's socket shadow streams, or SocketShadow's). */
    public void attach(BluetoothSocket socket) {
        BytePipe fromHost = new BytePipe();
        shadowOf(socket).setOutputStream(new java.io.PipedOutputStream() {
            @Override
            public void write(int b) throws IOException {
                fromHost.out.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                fromHost.out.write(b, off, len);
            }
        });
        BytePipe toHost = new BytePipe();
        boolean own = Shadow.extract(socket) instanceof SocketShadow;
        if (own) {
            SocketShadow.INPUTS.put(socket, toHost);
        }
        attach(fromHost.in, own ? toHost.out : shadowOf(socket).getInputStreamFeeder());
    }

    /**
     * Answers on a Bluetooth LE link the host opened (Robolectric's GATT shadow): a service with a
     * write characteristic (returned) and a notify one. Each write reaches the reader, and the host's
     * callback hears of it once the writing thread waits; the reader's frames come as notifications.
     */
    public BluetoothGattCharacteristic attach(BluetoothGatt gatt) {
        BluetoothGattCallback host = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB"), 0);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        BytePipe fromHost = new BytePipe();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                Thread writer = Thread.currentThread();
                radio.execute(() -> { // in order, as over the air: confirmed once the host waits for it, heard once it waits again
                    waitUntil(writer, true, 2000);
                    host.onCharacteristicWrite(g, c, status);
                    waitUntil(writer, false, 20);
                    waitUntil(writer, true, 200);
                    try {
                        fromHost.out.write(value);
                    } catch (IOException e) {
                        // the link closed
                    }
                });
            }
        });
        attach(fromHost.in, notifier(gatt, host, notify));
        return write;
    }

    /** The reader's side of an LE link: each write reaches the host as a notification of this characteristic. */
    static OutputStream notifier(BluetoothGatt gatt, BluetoothGattCallback host, BluetoothGattCharacteristic notify) {
        return new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                notify.setValue(Arrays.copyOfRange(b, off, off + len));
                host.onCharacteristicChanged(gatt, notify);
            }
        };
    }

    private final java.util.concurrent.ExecutorService radio = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "framed card reader radio");
        t.setDaemon(true);
        return t;
    });

    /** Polls (5 ms, at most tries times) until the thread waits, or no longer waits. */
    private static void waitUntil(Thread thread, boolean waiting, int tries) {
        for (int i = 0; i < tries && (thread.getState() == Thread.State.WAITING) != waiting; i++) {
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Starts reading the host's frames from in and writing to out. */
    public void attach(InputStream in, OutputStream out) {
        synchronized (this) { // a new link starts afresh: a chunk the last link left unacknowledged is not waited for
            outChunks = null;
            outbox.clear();
            inChunks.clear();
        }
        this.in = new DataInputStream(in);
        this.out = out;
        thread = new Thread(this::run, "framed card reader");
        thread.setDaemon(true);
        thread.start();
    }

    public void detach() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] frame = readFrame();
                if (frame != null) {
                    onFrame(frame);
                }
            }
        } catch (IOException | RuntimeException e) {
            // the link closed
        }
    }

    /** The next link frame, or null for a wake-up or a frame with a wrong check byte. */
    private byte[] readFrame() throws IOException {
        int first = in.readUnsignedByte();
        if (first == 0x55) {
            byte[] wakeUp = new byte[in.readUnsignedByte() + 1];
            in.readFully(wakeUp);
            byte[] answer = {0x66, 1, 0, 0};
            answer[3] = wakeUp[0] == 1 ? (byte) (0x55 - 0x67) : Checksum.computeLrc(Arrays.copyOf(answer, 3));
            write(answer);
            return null;
        }
        byte[] frame;
        wrapped = first == 0xAA;
        if (wrapped) {
            ByteArrayOutputStream inner = new ByteArrayOutputStream();
            for (int b = in.readUnsignedByte(); b != 0xBB; b = in.readUnsignedByte()) {
                inner.write(b == 0xCC ? in.readUnsignedByte() : b);
            }
            frame = inner.toByteArray();
        } else {
            byte[] head = {(byte) first, in.readByte(), in.readByte(), in.readByte()};
            frame = Arrays.copyOf(head, 5 + ((head[2] & 0xFF) << 8 | (head[3] & 0xFF)));
            in.readFully(frame, 4, frame.length - 4);
        }
        return CommandCode.frameLength(frame) == frame.length ? frame : null;
    }

    private synchronized void onFrame(byte[] frame) throws IOException {
        int h0 = frame[0] & 0xFF;
        int h1 = frame[1] & 0xFF;
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length - 1);
        if (h0 == 0x50 && (h1 == 0x80 || wrapped) || h0 == 0 && h1 == 0 && payload.length > 2 && is(Arrays.copyOf(payload, 2), SERIAL_HELLO)) {
            String info = tlv("D3", settings.get("D3")) + optional("D7", settings.get("D7")) + tlv("DF3A", packetSizeHex());
            heard = hex(frame);
            byte[] answer = CommandCode.linkFrame(CommandCode.FRAME_DATA, false, 1, 0, message(new byte[] {0x50, 1}, info));
            write(h0 == 0x50 && h1 != 0x80 ? wrap(answer) : answer);
            return;
        }
        int count = (h1 >> 4) + 1;
        int index = h1 & 0xF;
        if ((h0 & 7) == CommandCode.FRAME_RESEND_FROM) {
            if (outChunks != null && index < outChunks.size()) {
                outIndex = index;
                sendChunk(true);
            }
        } else if (payload.length == 0) {
            if (outChunks != null && index == outIndex && count == outChunks.size() && ++outIndex < outChunks.size()) {
                sendChunk(false);
            } else if (outChunks != null && outIndex >= outChunks.size()) {
                outChunks = null;
                sendNext();
            }
        } else if (index > inChunks.size() || (index > 0 && inChunks.isEmpty())) {
            write(CommandCode.ackFrame(CommandCode.FRAME_RESEND_FROM, count, inChunks.size()));
        } else {
            if (index == 0) {
                inChunks.clear();
            }
            if (index < inChunks.size()) {
                inChunks.set(index, payload);
            } else {
                inChunks.add(payload);
            }
            write(CommandCode.ackFrame(CommandCode.FRAME_DATA, count, index));
            if (index == count - 1) {
                ByteArrayOutputStream request = new ByteArrayOutputStream();
                for (byte[] chunk : inChunks) {
                    request.write(chunk);
                }
                inChunks.clear();
                boolean repeat = (h0 & 0x40) != 0 && Arrays.equals(request.toByteArray(), lastRequest);
                lastRequest = request.toByteArray();
                heard = hex(lastRequest);
                try {
                    if (!repeat) {
                        handle(lastRequest);
                    }
                } catch (RuntimeException e) { // a request it cannot read: invalid input
                    send(CommandCode.responseTo(new byte[] {lastRequest[0], lastRequest[1]}), "DF010103");
                }
            }
        }
    }

    private String packetSizeHex() {
        return settings.containsKey("DF3A") ? settings.get("DF3A") : "40";
    }

    private void sendChunk(boolean again) throws IOException {
        write(CommandCode.linkFrame(CommandCode.FRAME_DATA, again, outChunks.size(), outIndex, outChunks.get(outIndex)));
    }

    private void sendNext() throws IOException {
        while (outChunks == null && !outbox.isEmpty()) {
            outChunks = CommandCode.split(outbox.poll(), Math.max(1, Integer.parseInt(packetSizeHex(), 16) - 6));
            outIndex = 0;
            sendChunk(false);
            if (outChunks.size() == 1) {
                outChunks = null;
            }
        }
    }

    /** A frame wrapped in AA ... BB, with AA, BB and CC inside escaped by CC (the Bluetooth framing). */
    public static byte[] wrap(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xAA);
        for (byte b : frame) {
            if (b == (byte) 0xAA || b == (byte) 0xBB || b == (byte) 0xCC) {
                out.write(0xCC);
            }
            out.write(b);
        }
        out.write(0xBB);
        return out.toByteArray();
    }

    private void send(byte[] code, String data) throws IOException {
        outbox.add(message(code, data));
        sendNext();
    }

    private void write(byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }

    /** One request of the host: [code0][code1][type/id][lenHi][lenLo][TLV][crc]. */
    private void handle(byte[] request) throws IOException {
        byte[] code = {request[0], request[1]};
        int length = (request[3] & 0xFF) << 8 | (request[4] & 0xFF);
        Map<String, String> tlv = parse(hex(Arrays.copyOfRange(request, 5, 5 + length)));
        byte[] answer = CommandCode.responseTo(code);
        if (is(code, CommandCode.GET_DEVICE_INFO) || is(code, CommandCode.GET_KSN)) {
            StringBuilder asked = new StringBuilder();
            for (String tag : tlv.containsKey("DF0A") ? tags(tlv.get("DF0A")) : Arrays.asList(INFO_TAGS)) {
                if (settings.containsKey(tag)) {
                    asked.append(tlv(tag, settings.get(tag)));
                }
            }
            send(answer, asked.toString());
        } else if (is(code, CommandCode.READ_TAG)) {
            String tag = tlv.get("DF0A");
            send(answer, settings.containsKey(tag) ? tlv("DF54", tlv(tag, settings.get(tag))) : "DF010101");
        } else if (is(code, CommandCode.INJECT_KEY)) {
            settings.put("TERMINAL_KEY", tlv.get("DF1C"));
            send(answer, "");
        } else if (is(code, CommandCode.TLV_COMMAND)) {
            settings.putAll(tlv);
            send(answer, "");
        } else if (is(code, CommandCode.CHECK_CARD) || is(code, CommandCode.CHECK_CARD_OPTIONS)) {
            checkCard(tlv.containsKey("DF0E") ? Integer.parseInt(tlv.get("DF0E"), 16) : -1);
        } else if (is(code, CommandCode.CANCEL_COMMAND)) {
            String cancelled = tlv.get("DF59");
            if (emv && !hex(CommandCode.CHECK_CARD).equals(cancelled)) {
                end(3);
            } else {
                waitingMode = null;
                send(answer, optional("DF59", cancelled));
            }
        } else if (is(code, CommandCode.GET_EMV_CARD_DATA)) {
            send(answer, inserted() ? tlv("DF54", card.data()) + tlv("5A", card.pan) : "DF010101");
        } else if (is(code, CommandCode.EMV_START_TRANSACTION)) {
            if (card == null || card.presented.equals("SWIPE")) {
                send(CommandCode.TRANSACTION_RESULT, "DF520105");
                return;
            }
            emv = true;
            pinBlock = "";
            app = 0;
            if (tlv.containsKey("DF24")) {
                amountSet(tlv.get("DF24"));
            } else {
                send(CommandCode.REQUEST_SET_AMOUNT, "");
            }
        } else if (emv && is(code, CommandCode.SET_AMOUNT)) {
            amountSet(tlv.get("DF24"));
        } else if (emv && is(code, CommandCode.SELECT_APPLICATION)) {
            app = Integer.parseInt(tlv.get("DF24"), 16);
            send(CommandCode.REQUEST_TERMINAL_TIME, "");
        } else if (emv && is(code, CommandCode.TERMINAL_TIME)) {
            time = tlv.get("DF04");
            askPinOrGoOnline();
        } else if (emv && is(code, CommandCode.PIN_ENTRY_RESULT)) {
            String digits = tlv.get("DF28").replaceAll("0(\\d)", "$1");
            if (!digits.equals(card.pin)) {
                send(CommandCode.REQUEST_DISPLAY_TEXT, "DF53010C"); // INCORRECT_PIN
                send(CommandCode.REQUEST_PIN_ENTRY, "");
                return;
            }
            pinBlock = pinBlock(card.pin, card.pan);
            goOnline();
        } else if (emv && is(code, CommandCode.BYPASS_PIN)) {
            goOnline();
        } else if (emv && is(code, CommandCode.ONLINE_PROCESS_RESULT)) {
            String response = parse(tlv.get("DF3B")).get("8A");
            authCode = response == null ? "" : response;
            send(CommandCode.REQUEST_FINAL_CONFIRM, "");
        } else if (emv && is(code, CommandCode.FINAL_CONFIRM)) {
            end(!"00".equals(tlv.get("DE")) ? 3 : authCode.equals("3030") ? 0 : 2);
        } else if (is(code, CommandCode.VERIFY_ID_RESULT) || is(code, CommandCode.POWER_OFF_ICC)) {
            send(answer, "");
        } else if (is(code, CommandCode.ENCRYPT_PIN) && tlv.containsKey("DF28") && tlv.containsKey("DF03")) {
            send(answer, tlv("99", pinBlock(tlv.get("DF28"), tlv.get("DF03"))) + optional("C0", settings.get("C0")));
        } else if (is(code, CommandCode.ENCRYPT_PIN) && !tlv.containsKey("DF28")) {
            send(answer, keys == null || card == null ? "DF580103" : tlv("99", pinBlock(typed(), card.pan)) + optional("C0", settings.get("C0")));
        } else if (is(code, GET_PHONE_NUMBER)) {
            send(answer, keys == null ? "DF570103" : "DF570100" + tlv("DF54", hex(typed().getBytes())));
        } else if (is(code, ENABLE_INPUT_AMOUNT)) {
            send(answer, "");
            if (keys != null) {
                String currency = settings.containsKey("5F2A") ? settings.get("5F2A") : "0840";
                send(AMOUNT_ENTERED, tlv("DF24", String.format("%12s", typed()).replace(' ', '0') + "000000000000" + currency));
            }
        } else if (is(code, DISABLE_INPUT_AMOUNT)) {
            send(answer, "");
        } else if (is(code, SEND_DATA_BLOCK)) {
            String value = settings.get("0001".equals(tlv.get("DF59")) ? "DF826E" : "C0");
            send(answer, value == null ? "DF010101" : tlv("DF54", value));
        } else if (is(code, SET_DEVICE_SETTINGS)) {
            StringBuilder stored = new StringBuilder();
            for (Map.Entry<String, String> field : tlv.entrySet()) {
                if (!field.getKey().matches("DF4[012]")) {
                    settings.put(field.getKey(), field.getValue());
                    stored.append(tlv(field.getKey(), field.getValue()));
                }
            }
            send(answer, stored.toString());
        } else if (is(code, CommandCode.ENCRYPT_DATA) && settings.containsKey("DATA_KEY")) {
            send(answer, tlv("C2", encrypt(tlv.get("DF1B"))) + optional("C0", settings.get("C0")));
        } else if (is(code, CommandCode.GET_EMV_CARD_BALANCE) && inserted()) {
            send(answer, tlv("DF54", card.balance));
        } else if ((is(code, CommandCode.GET_EMV_LOAD_LOG) || is(code, CommandCode.GET_EMV_TRANSACTION_LOG)) && inserted()) {
            StringBuilder records = new StringBuilder();
            for (String record : is(code, CommandCode.GET_EMV_LOAD_LOG) ? card.loadLog : card.transactionLog) {
                records.append(tlv("DF56", record));
            }
            send(answer, tlv("DF54", records.toString()));
        } else if (is(code, CommandCode.POWER_ON_ICC) && inserted()) {
            send(answer, tlv("DF54", card.atr));
        } else if ((is(code, CommandCode.SEND_APDU) || is(code, CommandCode.EXCHANGE_APDU)) && inserted()) {
            String apdu = is(code, CommandCode.SEND_APDU) ? hex(Arrays.copyOfRange(request, 5, 5 + length)) : tlv.get("DF2B");
            send(answer, tlv("DF54", apdu(apdu)));
        } else if (is(code, CommandCode.RAW_DATA)) {
            send(answer, tlv("DF54", tlv.containsKey("DD") ? hex(Arrays.copyOfRange(request, 11, 5 + length)) : ""));
        } else if (is(code, CommandCode.GET_CAPK_LIST)) {
            StringBuilder list = new StringBuilder();
            for (String[] capk : capks) {
                list.append(tlv("DF824A", capk[0])).append(tlv("DF824B", capk[1])).append(tlv("DF824C", capk[2]));
            }
            send(answer, tlv("DF54", list.toString()));
        } else if (is(code, CommandCode.FIND_CAPK_LOCATION)) {
            String location = null;
            for (String[] capk : capks) {
                if (capk[1].equalsIgnoreCase(tlv.get("DF824B")) && capk[2].equalsIgnoreCase(tlv.get("9F22"))) {
                    location = capk[0];
                }
            }
            send(answer, location == null ? "DF010101" : tlv("DF824A", location));
        } else if (is(code, CommandCode.GET_CAPK_DETAIL)) {
            String detail = "DF010101";
            for (String[] capk : capks) {
                if (capk[0].equalsIgnoreCase(tlv.get("DF824A"))) {
                    detail = tlv("DF824A", capk[0]) + tlv("DF824B", capk[1]) + tlv("DF824C", capk[2]);
                }
            }
            send(answer, detail);
        } else if (is(code, CommandCode.UPDATE_CAPK)) {
            capks.removeIf(capk -> capk[0].equalsIgnoreCase(tlv.get("DF824A")));
            capks.add(new String[] {tlv.get("DF824A"), tlv.get("DF824B"), tlv.get("DF824C")});
            send(answer, "");
        } else if (is(code, CommandCode.GET_EMV_REPORT_LIST)) {
            send(answer, tlv("DF5B", String.format("%02X", reports.size())));
        } else if (is(code, CommandCode.GET_EMV_REPORT)) {
            int id = Integer.parseInt(tlv.get("DF24"), 16);
            send(answer, id >= 1 && id <= reports.size() ? tlv("DF54", reports.get(id - 1)) : "DF010101");
        } else {
            send(answer, "DF010101");
        }
    }

    private void checkCard(int mode) throws IOException {
        String[] taken = {"SWIPE", "INSERT", "TAP", "SWIPE INSERT"};
        if (card == null || (mode >= 0 && mode < taken.length && !taken[mode].contains(card.presented))) {
            waitingMode = mode;
            return;
        }
        waitingMode = null;
        int result = card.presented.equals("SWIPE") ? 4 : card.presented.equals("INSERT") ? 1 : 7;
        String swiped = "";
        if (result == 4) { // the KSN, tracks 1 and 2 under the data key (AudioJackReader's clear fields), the service code
            String tracks = settings.containsKey("DATA_KEY") ? encrypt(hex(AudioJackReader.trackFields(card.track1(), card.track2()))) : "";
            swiped = optional("C0", settings.get("C0")) + (tracks.isEmpty() ? "" : tlv("C2", tracks.substring(0, 128)) + tlv("C3", tracks.substring(128)))
                    + tlv("5F30", "0" + card.serviceCode);
        }
        send(CommandCode.responseTo(CommandCode.CHECK_CARD), tlv("DF51", String.format("%02X", result)) + tlv("DF54", card.data() + swiped));
    }

    private void amountSet(String field) throws IOException {
        amount = field;
        if (card.aids.size() > 1) {
            StringBuilder names = new StringBuilder();
            for (String label : card.labels) {
                names.append(hex(label.getBytes())).append("00");
            }
            send(CommandCode.REQUEST_SELECT_APPLICATION, tlv("DF55", names.toString()));
        } else {
            send(CommandCode.REQUEST_TERMINAL_TIME, "");
        }
    }

    private void askPinOrGoOnline() throws IOException {
        if (card.pin != null) {
            send(CommandCode.REQUEST_PIN_ENTRY, "");
            if (keys != null) { // typed on the keypad
                handle(message(CommandCode.PIN_ENTRY_RESULT, tlv("DF28", typed().replaceAll("(\\d)", "0$1"))));
            }
        } else {
            goOnline();
        }
    }

    private void goOnline() throws IOException {
        StringBuilder date = new StringBuilder();
        for (int i = 0; i < 12 && time.length() >= 12; i += 2) { // a byte a pair of digits
            date.append(String.format("%02d", Integer.parseInt(time.substring(i, i + 2), 16)));
        }
        String when = date.length() < 12 ? tlv("9A", "") : tlv("9A", date.substring(0, 6)) + tlv("9F21", date.substring(6));
        String online = tlv("5A", card.pan) + tlv("9F02", amount.substring(0, 12)) + tlv("5F2A", amount.substring(24, 28))
                + tlv("9C", amount.substring(28, 30)) + when
                + optional("4F", card.aids.isEmpty() ? null : card.aids.get(app)) + optional("99", pinBlock);
        send(CommandCode.REQUEST_ONLINE_PROCESS, tlv("DF54", online));
    }

    private void end(int result) throws IOException {
        emv = false;
        String entry = tlv("DF52", String.format("%02X", result)) + tlv("9F02", amount.length() >= 12 ? amount.substring(0, 12) : "")
                + tlv("5A", card == null ? "" : card.pan);
        reports.add(entry);
        send(CommandCode.TRANSACTION_RESULT, entry);
    }

    private String typed() {
        String typed = keys;
        keys = null;
        return typed;
    }

    private boolean inserted() {
        return card != null && card.presented.equals("INSERT");
    }

    private String apdu(String command) {
        if (command != null && command.toUpperCase().startsWith("00A40400") && command.length() >= 10) {
            int lc = Integer.parseInt(command.substring(8, 10), 16);
            String aid = command.substring(10, Math.min(command.length(), 10 + 2 * lc));
            return card.aids.contains(aid.toUpperCase()) ? tlv("6F", tlv("84", aid)) + "9000" : "6A82";
        }
        return "6D00";
    }

    /** ISO 9564 format 0: 0L + PIN + F padding, XOR 0000 + the 12 PAN digits before the check digit. */
    public static String pinBlock(String pin, String pan) {
        String block = String.format("0%X%s", pin.length(), pin) + "FFFFFFFFFFFFFFFF";
        String digits = ("000000000000" + pan.substring(0, pan.length() - 1));
        String account = "0000" + digits.substring(digits.length() - 12);
        byte[] a = unhex(block.substring(0, 16));
        byte[] b = unhex(account);
        for (int i = 0; i < 8; i++) {
            a[i] ^= b[i];
        }
        return hex(a);
    }

    private String encrypt(String data) {
        try {
            byte[] key = unhex(settings.get("DATA_KEY"));
            byte[] plain = Arrays.copyOf(unhex(data), (data.length() / 2 + 7) / 8 * 8);
            Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, 24), "DESede"));
            return hex(cipher.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] message(byte[] code, String data) {
        byte[] body = unhex(data);
        byte[] message = new byte[body.length + 6];
        message[0] = code[0];
        message[1] = code[1];
        message[3] = (byte) (body.length >> 8);
        message[4] = (byte) body.length;
        System.arraycopy(body, 0, message, 5, body.length);
        message[message.length - 1] = Checksum.compute(Arrays.copyOf(message, message.length - 1));
        return message;
    }

    private static boolean is(byte[] code, byte[] expected) {
        return Arrays.equals(code, expected);
    }

    private static String optional(String tag, String value) {
        return value == null || value.isEmpty() ? "" : tlv(tag, value);
    }

    static String tlv(String tag, String value) {
        int n = value.length() / 2;
        return tag + (n < 0x80 ? String.format("%02X", n) : n < 0x100 ? String.format("81%02X", n) : String.format("82%04X", n)) + value;
    }

    /** The top-level fields of a TLV string (as far as it is well formed). */
    static Map<String, String> parse(String hex) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        byte[] data = unhex(hex == null ? "" : hex);
        int i = 0;
        while (i < data.length) {
          try {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while ((data[i++] & 0x80) != 0) {
                }
            }
            String tag = hex(Arrays.copyOfRange(data, start, i));
            int length = data[i++] & 0xFF;
            if (length > 0x80) {
                int n = length & 0x7F;
                length = 0;
                while (n-- > 0) {
                    length = length << 8 | (data[i++] & 0xFF);
                }
            }
            fields.put(tag, hex(Arrays.copyOf(Arrays.copyOfRange(data, i, data.length), length)));
            i += length;
          } catch (RuntimeException e) {
            break;
          }
        }
        return fields;
    }

    /** The tags of a tag list ("9F02DF826E"). */
    static List<String> tags(String list) {
        List<String> tags = new ArrayList<String>();
        byte[] data = unhex(list == null ? "" : list);
        for (int i = 0; i < data.length;) {
            int start = i;
            if ((data[i++] & 0x1F) == 0x1F) {
                while (i < data.length && (data[i++] & 0x80) != 0) {
                }
            }
            tags.add(hex(Arrays.copyOfRange(data, start, i)));
        }
        return tags;
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
