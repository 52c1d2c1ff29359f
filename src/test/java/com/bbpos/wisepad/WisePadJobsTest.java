/*
 * Runs WisePadController over Bluetooth LE against WisePadStandIn, with a listener that both logs
 * each callback as a string in events and answers the controller's requests, so one call such as
 * checkCard plays a whole EMV sale. scanAndConnect scans, and the listener connects to the first
 * device found; each test then starts a job and awaits one log string. await idles the main looper
 * at most 150 times and never fails by itself; the assertEquals on the whole events list that
 * follows checks both which events came and their order. cancelAmount switches the amount request
 * from setAmount to cancelSetAmount, and disconnect releases the link after each test.
 */
package com.bbpos.wisepad;

import static com.bbpos.wisepad.ClassicReader.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;

import com.bbpos.stubs.wisepad.WisePadStandIn;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Controller jobs on the stand-in reader over Bluetooth LE, as the Nomad plugin runs them. */
@RunWith(RobolectricTestRunner.class)
public class WisePadJobsTest {
    /**
     * CopyOnWriteArrayList lets contains and toString iterate while a callback adds, without a
     * ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Its name starts with "WP", one of the prefixes the scan filters on.
     */
    private final WisePadStandIn reader = new WisePadStandIn("WP 0001");
    private WisePadController controller;
    /**
     * False unless a test sets it, so the default flow sets the amount 12.34.
     */
    private boolean cancelAmount;

    @Before
    public void scanAndConnect() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        controller = WisePadController.getInstance(RuntimeEnvironment.getApplication(), new WisePadController.WisePadControllerListener() {
            public void onBTv4DeviceListRefresh(List<BluetoothDevice> found) {
                // Only the first device found is logged and connected.
                events.add("found " + found.get(0).getName());
                controller.connectBTv4(found.get(0));
            }
            public void onBTv4Connected() { events.add("connected"); }
            public void onReturnDeviceInfo(Hashtable<String, String> info) { events.add("battery " + info.get("batteryPercentage")); }
            public void onWaitingForCard(WisePadController.CheckCardMode mode) { events.add("waiting"); }
            public void onReturnCheckCardResult(WisePadController.CheckCardResult result, Hashtable<String, String> data) {
                // data can be null, in which case only the result is logged; the name is trimmed
                // before logging.
                events.add("card " + result + (data == null ? "" : " " + data.get("maskedPAN") + " " + data.get("expiryDate") + " "
                        + data.get("serviceCode") + " " + data.get("cardholderName").trim() + " " + data.get("ksn")));
                // Only an ICC result starts EMV; a swipe ends at this callback.
                if (result == WisePadController.CheckCardResult.ICC) controller.startEmv(WisePadController.EmvOption.START);
            }
            public void onRequestSetAmount() {
                if (cancelAmount) controller.cancelSetAmount();
                else controller.setAmount("12.34", "0", "840", WisePadController.TransactionType.GOODS, null);
            }
            public void onRequestSelectApplication(java.util.ArrayList<String> apps) {
                events.add("apps " + apps);
                // Always picks index 1, the second application listed.
                controller.selectApplication(1);
            }
            public void onRequestCheckServerConnectivity() { controller.sendServerConnectivity(true); }
            public void onRequestOnlineProcess(String tlv) {
                // The amount tag is looked up in lower case here.
                events.add("online " + WisePadController.decodeTlv(tlv).get("9f02"));
                controller.sendOnlineProcessResult("8A023030");
            }
            public void onRequestTerminalTime() { controller.sendTerminalTime("261231235959"); }
            public void onReturnTransactionResult(WisePadController.TransactionResult result, Hashtable<String, String> data) { events.add("result " + result); }
            public void onReturnPinEntryResult(WisePadController.PinEntryResult result, Hashtable<String, String> data) {
                events.add("pin " + result + " " + data.get("epb") + " " + data.get("ksn"));
            }
            public void onReturnCancelCheckCardResult(boolean cancelled) { events.add("cancelled " + cancelled); }
            public void onReturnPhoneNumber(WisePadController.PhoneEntryResult result, String number) { events.add("phone " + result + " " + number); }
            public void onReturnUpdateTerminalSettingResult(WisePadController.TerminalSettingStatus status) { events.add("update " + status); }
            public void onReturnReadTerminalSettingResult(WisePadController.TerminalSettingStatus status, String value) { events.add("read " + status + " " + value); }
            public void onError(WisePadController.Error error) { events.add("error " + error); }
            public void onBTv4Disconnected() { events.add("disconnected"); }
            public void onReturnEnableInputAmountResult(boolean ok) { events.add("input amount on " + ok); }
            public void onReturnDisableInputAmountResult(boolean ok) { events.add("input amount off " + ok); }
            public void onReturnAmount(Hashtable<String, String> data) { events.add("amount " + data.get("amount") + " " + data.get("currencyCode")); }
            public void onRequestPrinterData(int index, boolean reprint) {
                events.add("print data " + index);
                // Each printer data request is answered with 300 zero bytes.
                controller.sendPrinterData(new byte[300]);
            }
            public void onReturnPrinterResult(WisePadController.PrinterResult result) { events.add("printed " + result); }
            public void onPrinterOperationEnd() { events.add("print end"); }
            public void onReturnEncryptDataResult(boolean ok, Hashtable<String, String> data) { events.add("encrypted " + data.get("ksn") + " " + data.get("encData")); }
            public void onReturnEmvCardDataResult(boolean ok, String tlv) { events.add("card data " + ok + " " + WisePadController.decodeTlv(tlv).get("5f20")); }
            public void onReturnEmvCardNumber(String number) { events.add("card number " + number); }
            public void onReturnInjectSessionKeyResult(boolean ok) { events.add("session key " + ok); }
        });
        // Advertised before the scan starts, so the scan can find it.
        reader.advertise("00:11:22:33:44:55");
        // Scans for names starting with either prefix, with a timeout of 5000.
        controller.scanBTv4(new String[] { "WP", "Wisepad" }, 5000);
        // Every test begins with events holding "found WP 0001" and "connected".
        await("connected");
    }

    @After
    public void disconnect() {
        controller.disconnectBTv4();
        // Runs whatever the disconnect posted before the next test builds a new controller.
        idle();
    }

    @Test
    public void aLowEnergyConnectionThatFailsIsReleasedAndReported() {
        // Drops the link made in setup, so a fresh connect can be tried.
        controller.disconnectBTv4();
        // One-element array so the lambda can hand out the GATT it opened.
        android.bluetooth.BluetoothGatt[] opened = new android.bluetooth.BluetoothGatt[1];
        BluetoothDevice away = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // On connect, the interceptor reports status 133 with STATE_DISCONNECTED at once, so the
        // link never comes up.
        shadowOf(away).setGattConnectionInterceptor(gatt -> {
            opened[0] = gatt;
            shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        });
        controller.connectBTv4(away);
        await("error UNKNOWN");
        // The failed GATT must have been closed, not just left behind.
        assertEquals(true, shadowOf(opened[0]).isClosed());
        // A failed connect leaves the mode at NONE.
        assertEquals(WisePadController.ConnectionMode.NONE, WisePadController.getCurrentMode());
    }

    @Test
    public void deviceInfo() {
        controller.getDeviceInfo();
        await("battery 80");
        assertEquals("[found WP 0001, connected, battery 80]", events.toString());
    }

    @Test
    public void chipSaleApprovedOnline() {
        controller.checkCard();
        await("waiting");
        reader.insertCard();
        await("result APPROVED");
        controller.getEmvCardData();
        await("card data true 4A4F484E20534D495448");
        controller.getEmvCardNumber();
        await("card number 411111XXXXXX1111");
        // The online request carries 12.34 as 000000001234, and card data and card number are
        // asked for after the sale.
        assertEquals("[found WP 0001, connected, waiting, card ICC, online 000000001234, result APPROVED, card data true 4A4F484E20534D495448, card number 411111XXXXXX1111]", events.toString());
    }

    @Test
    public void pinBlockAfterAChipSaleIsOverTheChipsPan() {
        // Tag 5A, length 08, holds the chip's PAN; swapping it makes the chip and stripe PANs
        // differ.
        reader.cardTlv = reader.cardTlv.replace("5A084111111111111111", "5A085413330089010434"); // the stripe's PAN stays 4111111111111111
        controller.checkCard();
        await("waiting");
        reader.insertCard();
        await("result APPROVED");
        // The PIN block must be built over the chip's PAN from the last sale, as the expected
        // value shows.
        controller.startPinEntry(new Hashtable<String, Object>());
        await("pin ENTERED 041207CFF76FEFBC FFFF9876543210E00002"); // 041234FF.. XOR 0000 + 333008901043 (PAN 5413330089010434)
        assertEquals(true, events.contains("pin ENTERED 041207CFF76FEFBC FFFF9876543210E00002"));
    }

    @Test
    public void amountCancelledEndsTheTransaction() {
        cancelAmount = true;
        controller.checkCard();
        await("waiting");
        reader.insertCard();
        // Cancelling the amount ends the sale with CANCEL and no online request.
        await("result CANCEL");
        assertEquals("[found WP 0001, connected, waiting, card ICC, result CANCEL]", events.toString());
    }

    @Test
    public void sessionKeyInjectedWhenItsCheckValueHolds() throws Exception {
        byte[] sessionKey = HexUtil.hexToBytes("00112233445566778899AABBCCDDEEFF");
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        // The session key goes to the reader encrypted under its masterKey.
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(reader.masterKey, "DESede"));
        Hashtable<String, String> key = new Hashtable<>();
        key.put("index", "1");
        key.put("encSK", HexUtil.toHexString(c.doFinal(sessionKey)));
        // The check value key is the 16-byte session key followed by its first 8 bytes, giving 24
        // bytes for DESede.
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(HexUtil.hexToBytes("00112233445566778899AABBCCDDEEFF0011223344556677"), "DESede"));
        // KCV is the first 6 hex digits (3 bytes) of 8 zero bytes encrypted under the session key.
        key.put("kcv", HexUtil.toHexString(c.doFinal(new byte[8])).substring(0, 6));
        controller.injectSessionKey(key);
        await("session key true");
        // A check value that does not match has to be refused, reported as false.
        key.put("kcv", "000000");
        controller.injectSessionKey(key);
        await("session key false");
        assertEquals("[found WP 0001, connected, session key true, session key false]", events.toString());
    }

    @Test
    public void chipSaleWithApplicationChosen() {
        // Two applications make the reader ask the host to choose.
        reader.applications = new String[] { "VISA CREDIT", "VISA DEBIT" };
        controller.checkCard();
        await("waiting");
        reader.insertCard();
        await("result APPROVED");
        assertEquals("[found WP 0001, connected, waiting, card ICC, apps [VISA CREDIT, VISA DEBIT], online 000000001234, result APPROVED]", events.toString());
        assertEquals(true, reader.fromHost.contains(ClassicReader.frame(0x06, 0x02))); // the second application, counted from 1
    }

    @Test
    public void swipedCardData() {
        // startSwipe also reports the waiting event.
        controller.startSwipe();
        await("waiting");
        reader.swipeCard();
        // Logged as masked PAN, expiry 2612, service code 201, name and KSN, which ends E00003
        // here.
        await("card MCR 411111XXXXXX1111 2612 201 SMITH/JOHN FFFF9876543210E00003");
        assertEquals("[found WP 0001, connected, waiting, card MCR 411111XXXXXX1111 2612 201 SMITH/JOHN FFFF9876543210E00003]", events.toString());
    }

    @Test
    public void pinEntryAndCancelledCheckCard() {
        // PIN the reader will report; the block is built from it and the stripe's PAN.
        reader.pin = "5678";
        controller.startPinEntry(new Hashtable<String, Object>());
        await("pin ENTERED 045669EEEEEEEEEE FFFF9876543210E00002"); // 045678FF.. XOR 0000 + 111111111111 (PAN 4111111111111111)
        controller.checkCard();
        await("waiting");
        controller.cancelCheckCard();
        await("cancelled true");
        assertEquals("[found WP 0001, connected, pin ENTERED 045669EEEEEEEEEE FFFF9876543210E00002, waiting, cancelled true]", events.toString());
    }

    @Test
    public void phoneNumberAndTerminalSettings() {
        controller.startGetPhoneNumber();
        await("phone ENTERED 0123456789");
        controller.updateTerminalSetting("DF0102ABCD");
        await("update SUCCESS");
        controller.readTerminalSetting("DF01");
        await("read SUCCESS ABCD");
        controller.readTerminalSetting("DF02");
        // The trailing space is the empty value of a tag that is not found.
        await("read TAG_NOT_FOUND ");
        controller.updateTerminalSetting("DF0105AB");
        // Length byte 05, but only one value byte follows.
        await("update TLV_INCORRECT");
        controller.updateTerminalSetting("DF0");
        // "DF0" is an odd number of hex digits, refused as INPUT_INVALID_FORMAT.
        await("error INPUT_INVALID_FORMAT");
        assertEquals("[found WP 0001, connected, phone ENTERED 0123456789, update SUCCESS, read SUCCESS ABCD, read TAG_NOT_FOUND , update TLV_INCORRECT, error INPUT_INVALID_FORMAT]", events.toString());
    }

    @Test
    public void checkCardModeByteAndDisconnect() {
        Hashtable<String, Object> mode = new Hashtable<>();
        // Frame 0x7A with PREFIX and a mode byte: 2 for swipe, 1 for insert.
        String[] expected = { ClassicReader.frame(0x7A, ClassicReader.PREFIX, 2), ClassicReader.frame(0x7A, ClassicReader.PREFIX, 1),
                ClassicReader.frame(0x7A, ClassicReader.PREFIX) }; // swipe, insert, tap (no byte, as swipe or insert)
        WisePadController.CheckCardMode[] modes = { WisePadController.CheckCardMode.SWIPE, WisePadController.CheckCardMode.INSERT, WisePadController.CheckCardMode.TAP };
        for (int i = 0; i < modes.length; i++) {
            mode.put("checkCardMode", modes[i]);
            controller.checkCard(mode);
            await("waiting");
            // Removing the logged strings makes the next pass await fresh ones.
            events.remove("waiting");
            controller.cancelCheckCard();
            await("cancelled true");
            events.remove("cancelled true");
            assertEquals(expected[i], reader.fromHost.get(reader.fromHost.size() - 3)); // then the host's ack of 32, and the cancel
        }
        controller.disconnectBTv4();
        await("disconnected");
        // Removing the waiting and cancelled entries leaves only setup and the disconnect.
        assertEquals("[found WP 0001, connected, disconnected]", events.toString());
    }

    @Test
    public void checkCardWithoutModeIsSwipeOrInsert() {
        // An empty options table sends the same frame as TAP.
        controller.checkCard(new Hashtable<String, Object>());
        await("waiting");
        controller.cancelCheckCard();
        await("cancelled true");
        assertEquals(ClassicReader.frame(0x7A, ClassicReader.PREFIX), reader.fromHost.get(reader.fromHost.size() - 3));
    }

    @Test
    public void amountKeyedOnThePad() {
        controller.enableInputAmount("840", new WisePadController.CurrencyCharacter[] { WisePadController.CurrencyCharacter.DOLLAR });
        // The keyed amount comes back with currency code 0840, four digits although "840" was
        // given.
        await("amount 15.00 0840");
        controller.disableInputAmount();
        // The enable result is logged before the amount, as the list below shows.
        await("input amount off true");
        assertEquals("[found WP 0001, connected, input amount on true, amount 15.00 0840, input amount off true]", events.toString());
    }

    @Test
    public void printInBlocksOf250Bytes() {
        controller.startPrinting(0, 2, 250);
        await("print end");
        assertEquals("[found WP 0001, connected, print data 0, printed SUCCESS, print end]", events.toString());
        // The reader received the 300 bytes sent for the one data request.
        assertEquals(300, reader.printed.size());
        // With paper out, the same print call reports NO_PAPER.
        reader.paper = false;
        controller.startPrinting(0, 2, 250);
        await("printed NO_PAPER");
        assertEquals(true, events.contains("printed NO_PAPER"));
    }

    @Test
    public void encryptDataInParts() throws Exception {
        String data = "00112233445566778899AABBCCDDEEFF".repeat(6); // 96 bytes: two parts of at most 80 on Bluetooth LE
        controller.encryptData(data);
        // Three events: found, connected and the encrypted result, which is why it is read at
        // index 2.
        for (int i = 0; i < 150 && events.size() < 3; i++) idle();
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("DESede/ECB/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(reader.dataKey, "DESede"));
        // Expected ciphertext is the whole 96 bytes under reader.dataKey, the parts joined in
        // order; the KSN ends E00004.
        assertEquals("encrypted FFFF9876543210E00004 " + HexUtil.toHexString(c.doFinal(HexUtil.hexToBytes(data))), events.get(2));
        controller.encryptData("0011");
        // A two-byte input is expected to be refused as INPUT_INVALID.
        await("error INPUT_INVALID");
        assertEquals(true, events.contains("error INPUT_INVALID"));
    }

    @Test
    public void resetDropsTheAnswerInProgress() {
        controller.checkCard();
        await("waiting");
        controller.resetWisePadController();
        // The card goes in after the reset, so the answer it causes must be dropped.
        reader.insertCard();
        idle();
        controller.getDeviceInfo();
        await("battery 80");
        // No "card ICC" appears, and the device info after the reset still works.
        assertEquals("[found WP 0001, connected, waiting, battery 80]", events.toString());
    }

    private void await(String event) {
        // Gives up quietly after 150 idles; the caller's assertion reports the missing event.
        for (int i = 0; i < 150 && !events.contains(event); i++) idle();
    }
}
