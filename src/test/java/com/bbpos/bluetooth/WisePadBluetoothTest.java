/*
 * Drives WisePadController against LegacyBtReader, once over a classic socket and once over a GATT
 * link, and checks each job's answer and how often each listener callback fires. controller()
 * wraps the Callbacks listener in a dynamic proxy that tallies every method name in heard before
 * forwarding the call, so tests await answers through calls and later count duplicates in heard.
 * The classic test and the LE test share runJobs, which goes in a fixed order: device info, a
 * cancelled and then a real check card, a full EMV sale, card data, terminal settings, chunked
 * encryption, bad input and a swipe. The main looper is idled before counts are read, so callbacks
 * still queued are counted too.
 */
package com.bbpos.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;

import com.bbpos.Callbacks;
import com.bbpos.command.StreamBuffer;
import com.bbpos.command.Transaction;
import com.bbpos.stubs.FramedCardReader.Card;
import com.bbpos.stubs.LegacyBtReader;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy WisePad controller over Bluetooth classic and LE, run through the stand-in reader; each event reaches the app once. */
@RunWith(RobolectricTestRunner.class)
public class WisePadBluetoothTest {
    /**
     * Collects callbacks for await and count; a new instance per test, so counts never carry over
     * between tests.
     */
    private final Callbacks calls = new Callbacks();
    /**
     * Tally of callbacks by method name, filled only by the proxy; merge on a ConcurrentHashMap
     * keeps counts right if callbacks arrive on more than one thread.
     */
    private final Map<String, Integer> heard = new ConcurrentHashMap<String, Integer>();
    private final Context context = RuntimeEnvironment.getApplication();

    /** The controller, its listener counting each callback it hears. */
    private WisePadController controller() {
        // The recording listener; the proxy forwards every call to it after counting, so await and
        // count see the same callbacks.
        ReaderListener inner = calls.listener(ReaderListener.class);
        return WisePadController.getInstance(context, (ReaderListener) Proxy.newProxyInstance(ReaderListener.class.getClassLoader(),
                new Class<?>[] {ReaderListener.class}, (proxy, method, args) -> {
                    // merge starts a new name at 1 and adds 1 for each later call, so a callback
                    // delivered twice shows up as 2.
                    heard.merge(method.getName(), 1, Integer::sum);
                    // The proxy returns what the recorder returns, so listener methods with a
                    // return value still answer the controller.
                    return method.invoke(inner, args);
                }));
    }

    private static Hashtable<String, String> settings() {
        // The reader answers from these tags: runJobs expects D3 back as productId, DF826E as
        // serialNumber and C0 as the KSN, and DATA_KEY is the key encData and the swiped tracks
        // decrypt with.
        Hashtable<String, String> settings = new Hashtable<String, String>();
        settings.put("D3", "0102");
        settings.put("DF826E", "57503031"); // WP01
        settings.put("C0", "FFFF9876543210E00002");
        settings.put("9F1A", "0840");
        settings.put("DATA_KEY", "0123456789ABCDEFFEDCBA9876543210");
        return settings;
    }

    @Test
    public void classicLinkRunsEachJobAndHearsEachEventOnce() throws Exception {
        LegacyBtReader reader = new LegacyBtReader("00:11:22:33:44:55", settings());
        WisePadController controller = controller();
        // The classic link is given the reader's device and socket directly, with no scan.
        controller.connectBtV2(reader.device, reader.socket);
        calls.await("onBtV2Connected");
        runJobs(controller, reader);
        controller.disconnect();
        calls.await("onBtV2Disconnected");
        // Disconnect has to reset the shared mode, read statically, to NONE.
        assertEquals(ConnectionType.NONE, WisePadController.getCurrentMode());
        // Runs any callbacks still posted, so a late second onBtV2Disconnected would make the
        // count 2 and fail the next line.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Integer.valueOf(1), heard.get("onBtV2Disconnected"));
        reader.detach();
    }

    @Test
    public void anUnreachableServerDeclinesOffline() throws Exception {
        // A distinct address per test gives each reader its own device.
        LegacyBtReader reader = new LegacyBtReader("00:11:22:33:44:57", settings());
        WisePadController controller = controller();
        controller.connectBtV2(reader.device, reader.socket);
        calls.await("onBtV2Connected");
        // One application only, so this flow has no select-application step.
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null).application("A0000000041010", "MASTERCARD"));
        controller.checkCard();
        calls.await("onReturnCheckCardResultData");
        Hashtable<String, Object> start = new Hashtable<String, Object>();
        start.put("emvOption", StartMode.START);
        controller.startEmv(start);
        calls.await("onRequestSetAmount");
        controller.setAmount("12.50", "", "840", TransactionType.GOODS, null);
        calls.await("onRequestTerminalTime");
        controller.sendTerminalTime("260115103000");
        calls.await("onRequestVerifyId");
        controller.sendVerifyIdResult(true);
        calls.await("onRequestCheckServerConnectivity");
        // Reporting no server connectivity skips onRequestOnlineProcess; the transaction is
        // expected to end DECLINED offline.
        controller.sendServerConnectivity(false);
        assertEquals(TransactionResult.DECLINED, calls.await("onTransactionResult")[0]);
        controller.disconnect();
        calls.await("onBtV2Disconnected");
        reader.detach();
    }

    /** Each job on a connected reader; each event is heard once. */
    private void runJobs(WisePadController controller, LegacyBtReader reader) throws Exception {
        controller.getDeviceInfo();
        Hashtable info = (Hashtable) calls.await("onDataReceived")[0];
        // productId, serialNumber and pinKsn are the values from settings(), so the device-info
        // answer is parsed from those tags.
        assertEquals("0102", info.get("productId"));
        assertEquals("WP01", info.get("serialNumber"));
        assertEquals("FFFF9876543210E00002", info.get("pinKsn"));
        controller.checkCard(); // no card yet: it waits, and is cancelled
        // Polls at most 500 × 10 ms = 5 s, until the reader waits for a card and the controller
        // has no pendingMessage, so the cancel follows the waiting status rather than racing it.
        for (int i = 0; i < 500 && !(reader.waitingForCard() && WisePadController.connectionManager.pendingMessage == null); i++) {
            Thread.sleep(10); // until the reader's "waiting" status has reached the controller
        }
        controller.cancelCheckCard();
        // onReaderStatus is expected with TRUE as its first argument after cancelCheckCard.
        assertEquals(Boolean.TRUE, calls.await("onReaderStatus")[0]);
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null)
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "MAESTRO"));
        controller.checkCard();
        assertEquals(CardReadResult.ICC, calls.await("onReturnCheckCardResultData")[0]);
        Hashtable<String, Object> start = new Hashtable<String, Object>();
        start.put("emvOption", StartMode.START);
        controller.startEmv(start);
        calls.await("onRequestSetAmount");
        controller.setAmount("12.50", "", "840", TransactionType.GOODS, null);
        // Application names arrive in the order the card lists them.
        assertEquals(Arrays.asList("MASTERCARD", "MAESTRO"), calls.await("onRequestSelectApplication")[0]);
        controller.selectApplication(1);
        calls.await("onRequestTerminalTime");
        controller.sendTerminalTime("260115103000");
        assertEquals("4A4F484E20444F45", calls.await("onRequestVerifyId")[0]); // JOHN DOE
        controller.sendVerifyIdResult(true);
        calls.await("onRequestCheckServerConnectivity");
        controller.sendServerConnectivity(true);
        Hashtable online = WisePadController.decodeTlv((String) calls.await("onRequestOnlineProcess")[0]);
        // Tag 9F02 holds the amount in minor units over 12 digits: 12.50 becomes 1250, padded to
        // 000000001250.
        assertEquals("000000001250", online.get("9F02"));
        assertEquals("A0000000043060", online.get("4F"));
        // Tag 8A, length 02, two value bytes; the test then expects the final result to be
        // DECLINED.
        controller.sendOnlineProcessResult("8A023035");
        calls.await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        assertEquals(TransactionResult.DECLINED, calls.await("onTransactionResult")[0]);

        controller.getEmvCardData(); // the reader says it is reading (F0), then answers: the request is not sent again
        // The second argument is the card's TLV; the card's expiry 2712 comes back under 5F24.
        assertEquals("2712", WisePadController.decodeTlv((String) calls.await("onReturnEmvCardDataResult")[1]).get("5F24"));
        controller.getEmvCardNumber();
        assertEquals("5413330089010434", calls.await("onReturnEmvCardNumber")[0]);
        // Tag 9F1A, length 02, value 0826 replaces the 0840 from settings(); the read at 146
        // returns the whole TLV with the new value.
        controller.updateTerminalSetting("9F1A020826");
        assertEquals(TlvResult.SUCCESS, calls.await("onReturnUpdateTerminalSettingResult")[0]);
        controller.readTerminalSetting("9F1A");
        assertEquals("9F1A020826", calls.await("onReturnReadTerminalSettingResult")[1]);
        StringBuilder clear = new StringBuilder(); // classic: two chunks (240 + 64 bytes); LE: four (80, 80, 80, 64)
        for (int i = 0; i < 304; i++) {
            // Two hex digits per byte: 00 to FF, then 00 to 2F, 304 bytes or 608 hex characters in
            // all.
            clear.append(String.format("%02X", i & 0xFF));
        }
        controller.encryptData(clear.toString());
        Hashtable encrypted = (Hashtable) calls.await("onReturnEncryptDataResult")[1];
        assertEquals(0, calls.count("onError")); // the answer's parts before the last are no error
        assertEquals("FFFF9876543210E00002", encrypted.get("ksn"));
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // The 16-byte DATA_KEY followed by its first 8 bytes again makes a 24-byte DESede key; ECB
        // without padding works because 304 is a multiple of 8.
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(ByteUtil.hexToBytes("0123456789ABCDEFFEDCBA98765432100123456789ABCDEF"), "DESede"));
        // Decrypting the whole encData gives back the clear text only if the chunks' answers were
        // joined in order.
        assertEquals(clear.toString(), ByteUtil.bytesToHex(des.doFinal(ByteUtil.hexToBytes((String) encrypted.get("encData")))));
        controller.readTerminalSetting("ZZ"); // not hex: INPUT_INVALID
        // This is the one onError the count at the end expects.
        calls.await("onError");
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "SWIPE", null));
        controller.checkCard();
        Object[] swiped = calls.await("onReturnCheckCardResultData");
        assertEquals(CardReadResult.MCR, swiped[0]);
        Hashtable card = (Hashtable) swiped[1];
        // maskedPAN keeps the first six and last four digits; ksn is the C0 value from settings();
        // service code 201 is read from the track.
        assertEquals("541333XXXXXX0434 FFFF9876543210E00002 201", card.get("maskedPAN") + " " + card.get("ksn") + " " + card.get("serviceCode"));
        // Clear track 2 is PAN, separator D, expiry 2712, service code 201 and F fill; only the
        // first 26 hex digits are compared, skipping whatever fills out the last block.
        assertEquals("5413330089010434D2712201FF", ByteUtil.bytesToHex(des.doFinal(ByteUtil.hexToBytes((String) card.get("encTrack2")))).substring(0, 26));
        // trim strips trailing characters at or below space, such as zero bytes that fill out the
        // last DES block.
        assertEquals("%B5413330089010434^JOHN DOE^2712201?", new String(des.doFinal(ByteUtil.hexToBytes((String) card.get("encTrack1")))).trim());
        // Lets queued callbacks land before counting.
        shadowOf(Looper.getMainLooper()).idle();
        for (String event : new String[] {"onReturnEmvCardDataResult", "onReturnEmvCardNumber", "onError", "onTransactionResult"}) {
            // Each of these must have fired exactly once over the whole job run.
            assertEquals(event, Integer.valueOf(1), heard.get(event));
        }
    }

    @Test
    public void bluetoothLeLinkRunsEachJob() throws Exception {
        // Declaring the LE feature lets the LE path be taken.
        shadowOf(context.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        LegacyBtReader reader = new LegacyBtReader("00:11:22:33:44:66", settings());
        WisePadController controller = controller();
        // the host app's GATT callback confirms writes and hands on notifications
        StreamBuffer notified = new StreamBuffer();
        // The controller reads the reader's answers from notified through this Transaction; the
        // GATT callback below writes into that buffer.
        Transaction input = new Transaction(notified);
        // Monitor handed to connectBtV4; the write callback notifies on it.
        Object written = new Object();
        // autoConnect false; the callback object plays the host app's part.
        BluetoothGatt gatt = reader.device.connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                synchronized (written) {
                    // notifyAll wakes every thread waiting on written, once per confirmed write.
                    written.notifyAll();
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
                try {
                    // Notification bytes are appended in arrival order, so framed answers stay
                    // whole for input.
                    notified.write(c.getValue());
                } catch (IOException e) {
                    // The callback cannot throw a checked exception, so the IOException is
                    // rethrown unchecked.
                    throw new IllegalStateException(e);
                }
            }
        });
        // Passes the GATT, what reader.attach(gatt) returns, the input stream and the write
        // monitor.
        controller.connectBtV4(gatt, reader.attach(gatt), input, written);
        calls.await("onBluetoothDeviceFound"); // connected
        runJobs(controller, reader);
        controller.disconnect();
        // Unlike the classic test, no disconnect callback is awaited; the mode is checked right
        // after disconnect.
        assertEquals(ConnectionType.NONE, WisePadController.getCurrentMode());
        reader.detach();
    }
}
