// Stand-in for a WisePad card reader (a device), for tests and the example under Robolectric. It
// speaks the legacy protocol the controller parses: answers the Bluetooth wake-up with raw mode,
// then takes the host's frames ([cmd][flags][len][data][CRC-8], in AA..BB with CC escapes) and
// answers them the same way, building its answers from the card and PIN the test gives it.
// Transports: Bluetooth LE through the scanner and GATT shadows (advertise), Bluetooth classic
// through the socket's stream shadows (attach, or listen + ShadowWisePadDevice for sockets the code
// opens; announce answers a classic inquiry).
package com.bbpos.stubs.wisepad;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.stubs.FramedCardReader;
import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class WisePadStandIn {
    static final UUID SERVICE = UUID.fromString("0000FFA0-0000-1000-8000-00805F9B34FB");
    static final UUID NOTIFY = UUID.fromString("0000FFA1-0000-1000-8000-00805F9B34FB");
    static final UUID WRITE = UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    // ---- what the reader holds (set by the test)
    /** Firmware version (major, minor). */
    public int[] firmware = { 3, 33 };
    /** Raw battery reading (0x4067 is 3.90 V). */
    public int battery = 0x4067;
    public boolean charging;
    /** The card's EMV data (TLV hex) sent for online processing; the amount (9F02) is added. */
    public String cardTlv = "5F200A4A4F484E20534D495448" + "5A0841111111111111115F24032612319F34030203004F07A0000000031010"
            + "9F2608" + "1122334455667788" + "C00A" + "FFFF9876543210E00001" + "C408411111FFFFFF1111";
    /** The applications on the card; more than one makes the reader ask the host to choose. */
    public String[] applications = { "VISA CREDIT" };
    /** The magnetic stripe: PAN, expiry (YYMM), cardholder name, service code, and the KSN of its data. */
    public String pan = "4111111111111111", expiry = "2612", cardholder = "SMITH/JOHN", serviceCode = "201", trackKsn = "FFFF9876543210E00003";
    /** The KSNs of its PIN, EMV and track keys, reported with the device info. */
    public String emvKsn = "FFFF9876543210E00001";
    /**
     * The PIN entry result code the cardholder gives when the card asks for a PIN during EMV
     * (F8 entered, FF bypass, FE cancel, FD timeout, FC incorrect); null: the card asks for none.
     */
    public Integer emvPinResult;
    /** The last transaction result code sent (00 approved, 01 terminated, 02 declined); -1 before. */
    public volatile int result = -1;
    /** The PIN the cardholder keys on the pad at PIN entry, and the KSN returned with its PIN block. */
    public String pin = "1234", pinKsn = "FFFF9876543210E00002";
    /** The key (3DES) under which the host encrypts a session key it injects. */
    public byte[] masterKey = bytes("FEDCBA98765432100123456789ABCDEFFEDCBA9876543210");
    /** The terminal time (yyMMddHHmmss) of the last transaction result: the host's, or the reader's own clock's. */
    public volatile String time;
    /** How long the reader waits for the host's terminal time before it goes on with its own clock. */
    public long timeWaitMs = 1000;

    /** The phone number keyed in on the pad when the host asks for one. */
    public String phoneNumber = "0123456789";
    /** Terminal settings: tag (hex) to value (hex), as the host updated them. */
    public final java.util.Map<String, String> settings = new java.util.concurrent.ConcurrentHashMap<>();

    /** The amount the cardholder keys on the pad when the host enables amount input (12 BCD digits). */
    public String keyedAmount = "000000001500";
    /** Whether the printer has paper, and what it printed (the host's print data). */
    public boolean paper = true;
    public final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** Its own data key (3DES, ECB) and that key's KSN: the data the host gives it is encrypted under them. */
    public byte[] dataKey = bytes("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
    public String dataKsn = "FFFF9876543210E00004";

    /** Every frame the host sent, as hex, in order (acks too). */
    public final List<String> fromHost = new CopyOnWriteArrayList<>();
    public final String name;

    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private OutputStream toHost;
    private BluetoothGatt gatt;
    private BluetoothDevice classic;
    private BluetoothGattCallback hostCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean waitingForCard, raw, cardIn, awaitingTime;
    private long clockOffset;
    private String amount = "000000000000", onlineAnswer = "";

    public WisePadStandIn(String name) {
        this.name = name;
    }

    // ---- Bluetooth LE: advertising and the GATT link

    /** Makes the reader visible to Bluetooth LE scans, and answers the GATT link the host opens to it. */
    public BluetoothDevice advertise(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(device).setGattConnectionInterceptor(this::onGattConnection);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    private synchronized void onGattConnection(BluetoothGatt newGatt) {
        newLink();
        gatt = newGatt;
        hostCallback = shadowOf(gatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
        notifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CCCD, 0));
        service.addCharacteristic(write);
        service.addCharacteristic(notifyCharacteristic);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notifyCharacteristic);
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                hostCallback.onConnectionStateChange(g, status, state);
            }

            public void onServicesDiscovered(BluetoothGatt g, int status) {
                hostCallback.onServicesDiscovered(g, status);
            }

            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                hostCallback.onCharacteristicWrite(g, c, status);
                fromHost(c.getValue());
            }

            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                hostCallback.onDescriptorWrite(g, d, status);
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> hostCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    // ---- Bluetooth classic: the socket's streams

    /** Serves the classic sockets the code opens to this address (with ShadowWisePadDevice), as a paired device. */
    public BluetoothDevice listen(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
        ShadowWisePadDevice.LISTENING.put(address, this);
        classic = device;
        return device;
    }

    /** Answers the classic inquiry (discovery) the host runs: found, under its name. */
    public void announce() {
        org.robolectric.RuntimeEnvironment.getApplication().sendBroadcast(
                new android.content.Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, classic));
    }

    /** Serves a socket (the stand-in sits at the socket's far end). */
    public synchronized void attach(BluetoothSocket socket) {
        newLink();
        toHost = shadowOf(socket).getInputStreamFeeder();
        InputStream in = shadowOf(socket).getOutputStreamSink();
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    if (in.available() <= 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    byte[] b = new byte[in.available()];
                    fromHost(b.length == in.read(b) ? b : new byte[0]);
                }
            } catch (IOException | InterruptedException e) {
                // the socket closed
            }
        }, "wisepad-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    // ---- the protocol

    /** A new link starts with the wake-up packet, not in raw mode. */
    private void newLink() {
        raw = cardIn = false;
        pending.reset();
    }

    /** Bytes the host wrote: the wake-up packet, then AA..BB frames. */
    synchronized void fromHost(byte[] bytes) {
        for (byte b : bytes) {
            pending.write(b);
            byte[] p = pending.toByteArray();
            if (!raw && p.length >= 2 && p.length == (p[1] & 0xFF) + 3) { // 55 07 0m 3F 00 00 00 01 01 B8
                pending.reset();
                raw = true;
                send(new byte[] { 0x66, 0x01, 0x00, (byte) (0x55 - 0x67) });
            } else if (raw && b == (byte) 0xBB && p[0] == (byte) 0xAA && escapes(p) % 2 == 0) {
                pending.reset();
                onFrame(unescape(p));
            }
        }
    }

    private static int escapes(byte[] p) {
        int n = 0;
        for (int i = p.length - 2; i > 0 && p[i] == (byte) 0xCC; i--) n++;
        return n;
    }

    private static byte[] unescape(byte[] p) {
        ByteArrayOutputStream f = new ByteArrayOutputStream();
        for (int i = 1; i < p.length - 1; i++) {
            if (p[i] == (byte) 0xCC) i++;
            f.write(p[i]);
        }
        return f.toByteArray();
    }

    private void onFrame(byte[] f) {
        fromHost.add(hex(f));
        if (f[0] == (byte) 0xF1 || f.length < 5) {
            return; // the host's ack
        }
        int length = ((f[2] & 0xFF) << 8) | (f[3] & 0xFF);
        byte[] data = new byte[length];
        System.arraycopy(f, 4, data, 0, length);
        switch (f[0] & 0xFF) {
            case 0x50: // connect: the firmware version
                frame(0x51, firmware[0], firmware[1]);
                break;
            case 0x08: // device info: tracks 1 and 2, no hardware version, bootloader 1.0, product 0001, coprocessor 1.0.0, KSNs
                ByteArrayOutputStream info = new ByteArrayOutputStream();
                info.writeBytes(new byte[] { 0x00, 0x0C, (byte) 0xFF, (byte) 0xFF, 0x01, 0x00, (byte) firmware[0], (byte) firmware[1], 0x00,
                        (byte) (charging ? 1 : 0), (byte) (battery >> 8), (byte) battery, 0x00, 0x01, 0x01, 0x00, 0x00 });
                for (String ksn : new String[] { pinKsn, emvKsn, trackKsn, "" }) {
                    info.write(ksn.length() / 2);
                    info.writeBytes(bytes(ksn));
                }
                send(frameBytes(0x09, info.toByteArray()));
                break;
            case 0x7A: // check card: waits for a card
            case 0xFA: // start swipe: the same, a card swiped answers it
                status(f[0] & 0xFF, 0x00);
                frame(0x32);
                waitingForCard = true;
                break;
            case 0x7E: // cancel check card
                waitingForCard = false;
                status(0x7E, 0x00);
                break;
            case 0x86: // start EMV, then ask for the amount
                frame(0x87, 0x00);
                frame(0x05);
                break;
            case 0x04: // the amount (6 BCD bytes first), or F4 alone: cancelled
                if (data.length == 1 && data[0] == (byte) 0xF4) {
                    result(0x03);
                    break;
                }
                amount = hex(data).substring(0, 12);
                if (applications.length > 1) {
                    for (int i = 0; i <= applications.length; i++) {
                        byte[] text = (i == 0 ? "" : applications[i - 1]).getBytes();
                        byte[] part = new byte[text.length + 5];
                        part[0] = 1;
                        part[1] = 1;
                        part[2] = (byte) (applications.length + 1);
                        part[3] = (byte) (i + 1);
                        System.arraycopy(text, 0, part, 4, text.length);
                        send(frameBytes(0x07, part));
                    }
                } else {
                    cardholderVerification();
                }
                break;
            case 0x06: // the application chosen
                cardholderVerification();
                break;
            case 0x0C: // the host can reach its server: the online request
                byte[] tlv = bytes(cardTlv + "9F0206" + amount);
                byte[] request = new byte[tlv.length + 2];
                request[0] = 1;
                request[1] = 1;
                System.arraycopy(tlv, 0, request, 2, tlv.length);
                send(frameBytes(0x0F, request));
                break;
            case 0x12: // the issuer's answer, then the terminal time; unanswered, the reader goes on with its own clock
                onlineAnswer = hex(data);
                awaitingTime = true;
                frame(0x81);
                Thread wait = new Thread(() -> {
                    try {
                        Thread.sleep(timeWaitMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (this) {
                        if (awaitingTime) onlineResult();
                    }
                }, "wisepad-stand-in-time");
                wait.setDaemon(true);
                wait.start();
                break;
            case 0x80: // terminal time (one byte per two digits): sets the reader's clock
                try {
                    clockOffset = new java.text.SimpleDateFormat("yyMMddHHmmss").parse(
                            String.format("%02d%02d%02d%02d%02d%02d", data[0], data[1], data[2], data[3], data[4], data[5])).getTime() - System.currentTimeMillis();
                } catch (java.text.ParseException e) {
                    throw new IllegalStateException(e);
                }
                if (awaitingTime) onlineResult();
                break;
            case 0x2C: // EMV card data: the inserted card's TLV (one part), none without a card
                send(frameBytes(0x2D, cardIn ? bytes("0101" + cardTlv) : new byte[0]));
                break;
            case 0x90: // inject a session key (prefix, A8 00 01 01 length, index, key under the master key, check value)
                byte[] sessionKey = des(javax.crypto.Cipher.DECRYPT_MODE, masterKey, java.util.Arrays.copyOfRange(data, 7, data.length - 3));
                byte[] check = java.util.Arrays.copyOf(des(javax.crypto.Cipher.ENCRYPT_MODE, sessionKey, new byte[8]), 3);
                frame(0x91, 0xA8, 0x00, 0x01, 0x01, 0x01, java.util.Arrays.equals(check, java.util.Arrays.copyOfRange(data, data.length - 3, data.length)) ? 0x00 : 0x01);
                break;
            case 0x72: // phone number
                byte[] phone = phoneNumber.getBytes();
                byte[] entered = new byte[phone.length + 1];
                System.arraycopy(phone, 0, entered, 1, phone.length);
                send(frameBytes(0x73, entered));
                break;
            case 0x46: // update terminal settings: TLV after the prefix
                java.util.Map<String, String> items = items(hex(data).substring(2));
                if (items != null) settings.putAll(items);
                frame(0x47, items != null ? 0x00 : 0x03);
                break;
            case 0x48: // read a terminal setting: its tag after the prefix
                String value = settings.get(hex(data).substring(2));
                send(frameBytes(0x49, bytes(value == null ? "01" : "00" + value)));
                break;
            case 0x70: // PIN entry: the PIN block (ISO 9564 format 0 over the inserted chip's PAN, 5A, else the stripe's; clear: it holds no PIN key)
                send(frameBytes(0x71, bytes("00" + FramedCardReader.pinBlock(pin, cardIn ? items(cardTlv).get("5A").replace("F", "") : pan) + pinKsn)));
                break;
            case 0x5C: // amount input on the pad: 00 enable (the currency follows), then the amount keyed; 01 disable
                status(0x5C, 0x00);
                if (data[1] == 0) {
                    send(frameBytes(0x57, bytes(hex(new byte[] { data[2], data[3] }) + keyedAmount)));
                }
                break;
            case 0x52: // print: ready, then asks for the data
                status(0x52, 0x00);
                printed.reset();
                frame(0x59, 0x01, 0x00);
                break;
            case 0x5E: // a block of print data (count, number, bytes): printed, or no paper
                if (paper) printed.write(data, 3, data.length - 3);
                frame(0x5F, data[2], data[1], paper ? 0x00 : 0x01);
                if (paper && data[1] == data[2]) frame(0x5B);
                break;
            case 0x42: // encrypt data (count, number, block): the same part of the answer, the data key's KSN first
                byte[] encrypted = bytes((data[2] == 1 ? dataKsn : "") + hex(des(javax.crypto.Cipher.ENCRYPT_MODE, dataKey, java.util.Arrays.copyOfRange(data, 3, data.length))));
                byte[] part = new byte[encrypted.length + 3];
                part[0] = data[1];
                part[1] = data[2];
                System.arraycopy(encrypted, 0, part, 2, encrypted.length);
                part[part.length - 1] = (byte) Checksum.computeSum(java.util.Arrays.copyOf(part, part.length - 1));
                send(frameBytes(0x43, part));
                break;
            default:
                status(f[0] & 0xFF, 0xF1); // not available
        }
    }

    /**
     * The PIN the card asks for (0B, then the cardholder's result 33), then the question whether
     * the host can go online (0D); a PIN entry that is neither entered nor bypassed ends the
     * transaction (terminated).
     */
    private void cardholderVerification() {
        if (emvPinResult != null) {
            frame(0x0B);
            frame(0x33, emvPinResult);
            if (emvPinResult != 0xF8 && emvPinResult != 0xFF) {
                result(0x01);
                return;
            }
        }
        frame(0x0D);
    }

    /** The online result at the reader's clock: approved when the issuer said 00 (tag 8A). */
    private void onlineResult() {
        awaitingTime = false;
        time = new java.text.SimpleDateFormat("yyMMddHHmmss").format(new java.util.Date(System.currentTimeMillis() + clockOffset));
        result(onlineAnswer.contains("8A023030") ? 0x00 : 0x02);
    }

    private void result(int code) {
        result = code;
        frame(0x11, code);
    }

    /** The items of a TLV string (one- or two-byte tags, one-byte lengths); null when it is malformed. */
    private static java.util.Map<String, String> items(String tlv) {
        java.util.Map<String, String> items = new java.util.HashMap<>();
        int i = 0;
        while (i < tlv.length()) {
            int tagLength = (Integer.parseInt(tlv.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            if (i + tagLength + 2 > tlv.length()) return null;
            String tag = tlv.substring(i, i + tagLength);
            int length = 2 * Integer.parseInt(tlv.substring(i + tagLength, i + tagLength + 2), 16);
            i += tagLength + 2;
            if (i + length > tlv.length()) return null;
            items.put(tag, tlv.substring(i, i + length));
            i += length;
        }
        return items;
    }

    /** 3DES (ECB) under a key of 8, 16 or 24 bytes (K1 K2 K1 for 16). */
    private static byte[] des(int mode, byte[] key, byte[] block) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) k[i] = key[i % key.length];
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
            c.init(mode, new javax.crypto.spec.SecretKeySpec(k, "DESede"));
            return c.doFinal(block);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A chip card goes in (answers a pending check card with ICC). */
    public synchronized void insertCard() {
        if (waitingForCard) {
            waitingForCard = false;
            cardIn = true;
            frame(0x7B, 0x01, 0x01, 0x01);
        }
    }

    /**
     * A card is swiped (answers a pending check card with MCR and the card data, in the layout with
     * presence flags 54: masked PAN, expiry, name, KSN, service code, tracks 1 and 2; the stand-in
     * holds no key, so the "encrypted" tracks are the tracks themselves, padded).
     */
    public synchronized void swipeCard() {
        if (!waitingForCard) {
            return;
        }
        waitingForCard = false;
        ByteArrayOutputStream d = new ByteArrayOutputStream();
        d.write(0x01);
        d.write(0x01);
        d.write(0x04); // MCR
        d.write(0x54);
        d.write(0x00);
        d.write(0xFE);
        d.write(pan.length());
        d.write(bytes(pan.substring(0, 6)), 0, 3);
        d.write(bytes(pan.substring(pan.length() - 4)), 0, 2);
        d.write(bytes(expiry), 0, 2);
        d.write(padded(cardholder.getBytes(), 26, ' '), 0, 26);
        d.write(bytes(trackKsn), 0, 10);
        d.write(bytes("0" + serviceCode), 0, 2);
        String track1 = "%B" + pan + "^" + cardholder + "^" + expiry + serviceCode + "?";
        d.write(padded(track1.getBytes(), 64, 0), 0, 64);
        String track2 = pan + "D" + expiry + serviceCode;
        d.write(padded(bytes(track2 + (track2.length() % 2 == 0 ? "" : "F")), 24, 0xFF), 0, 24);
        send(frameBytes(0x7B, d.toByteArray()));
    }

    private static byte[] padded(byte[] b, int length, int pad) {
        byte[] p = new byte[length];
        java.util.Arrays.fill(p, (byte) pad);
        System.arraycopy(b, 0, p, 0, Math.min(length, b.length));
        return p;
    }

    private void frame(int cmd, int... data) {
        byte[] d = new byte[data.length];
        for (int i = 0; i < d.length; i++) d[i] = (byte) data[i];
        send(frameBytes(cmd, d));
    }

    private void status(int cmd, int status) {
        byte[] f = { (byte) 0xF1, (byte) cmd, (byte) status, 0 };
        f[3] = Checksum.compute(new byte[] { f[0], f[1], f[2] });
        send(FramedCardReader.wrap(f));
    }

    private static byte[] frameBytes(int cmd, byte[] data) {
        byte[] f = new byte[data.length + 5];
        f[0] = (byte) cmd;
        f[2] = (byte) (data.length >> 8);
        f[3] = (byte) data.length;
        System.arraycopy(data, 0, f, 4, data.length);
        byte[] covered = new byte[f.length - 1];
        System.arraycopy(f, 0, covered, 0, covered.length);
        f[f.length - 1] = Checksum.compute(covered);
        return FramedCardReader.wrap(f);
    }

    private void send(byte[] bytes) {
        try {
            if (toHost != null) {
                toHost.write(bytes);
                toHost.flush();
            } else if (gatt != null) {
                notifyCharacteristic.setValue(bytes);
                hostCallback.onCharacteristicChanged(gatt, notifyCharacteristic);
            }
        } catch (IOException e) {
            // the host closed the link
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X", x & 0xFF));
        return s.toString();
    }

    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
