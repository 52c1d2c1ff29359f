package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.bbpos.stubs.wisepad.WisePadStandIn;
import com.elvevo.stubs.MerchantServer;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The Nomad plugin through AndroidTerminal, on the stand-in WisePad over Bluetooth LE and the merchant server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NomadTest {
    MerchantServer server;
    final AndroidTerminalTest.Recorder recorder = new AndroidTerminalTest.Recorder();
    /**
     * The reader the tests connect to. Its public fields set how the card behaves, and they are
     * set before a sale starts.
     */
    final WisePadStandIn reader = new WisePadStandIn("WP 0001");
    AndroidTerminal terminal;
    /**
     * The recorded arguments of the connected callback: index 1 holds the device type and index 2
     * its info map.
     */
    Object[] connected;

    /**
     * Runs the main looper and sleeps 50 ms between checks, for at most 200 rounds (about ten
     * seconds). It returns without failing, so the assertion that follows reports a timeout.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    @Before
    public void connect() throws Exception {
        server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Turns on the LE hardware feature on the shadowed package manager so that the plugin sees
        // Bluetooth LE.
        shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
        // A second reader with another name and address is also advertised, so connecting by name
        // has to choose between the two.
        new WisePadStandIn("WP 0002").advertise("00:11:22:33:44:56");
        reader.advertise("00:11:22:33:44:55");
        terminal = new AndroidTerminal(recorder);
        terminal.initWithConfiguration(activity, "2000101", "demo-secret-2000101");
        // The terminal reports its settings from the server before the device is set up.
        recorder.until("settings");
        terminal.initDeviceWithBluetoothDeviceName(DeviceEnum.NOMAD, "WP 0001");
        connected = recorder.until("connected");
    }

    @After
    public void stop() {
        terminal.releaseResources();
        server.stop();
    }

    @Test
    public void scanConnectsToTheNamedReaderAndReadsItsInfo() throws Exception {
        HashMap<String, String> info = new HashMap<>();
        info.put("bluetoothID", "WP 0001");
        info.put("connectionType", "bluetooth");
        // The info map of the connected call holds the reader's name and the connection type
        // bluetooth.
        assertEquals(Arrays.asList(DeviceEnum.NOMAD, info), Arrays.asList(connected[1], connected[2]));
        assertEquals(DeviceEnum.NOMAD, terminal.getDevice());
        // Device info arrives some time after the connection, so it is polled until it is not
        // null.
        waitFor(() -> terminal.getDeviceInfo() != null);
        assertEquals(Arrays.asList("Firmware Version: 3.33.010000", "EMV Ksn: FFFF9876543210E00001", "Track Ksn: FFFF9876543210E00003"),
                terminal.getDeviceInfo());
    }

    @Test
    public void swipedSaleIsApprovedAfterSignature() throws Exception {
        // A service code is set for the swiped card. With it, the sale is expected to go through
        // the signature path and come back as swipeSig.
        reader.serviceCode = "101";
        terminal.processSale(new CoreSale(new BigDecimal("12.34")));
        recorder.until("message", CoreMessage.CARD_INSERT_SWIPE);
        reader.swipeCard();
        // sign() takes the sale through the signature request and returns the final response.
        CoreSaleResponse response = recorder.sign();
        assertEquals(Arrays.asList("A", "swipeSig"), Arrays.asList(response.getCode(), response.getTransactionType()));
        JsonObject stored = server.transactions().get(0);
        // The server keeps the PAN masked to its first six and last four digits.
        assertEquals("411111******1111", stored.get("maskedPan").getAsString());
        // The stored track 2 KSN must equal the track KSN that the device info shows.
        assertEquals("FFFF9876543210E00003", stored.getAsJsonObject("paymentMethod").getAsJsonObject("track2").get("ksn").getAsString());
    }

    @Test
    public void chipSaleWithApplicationChosenGoesOnlineAndIsApproved() throws Exception {
        // With two applications the reader asks for a choice, and the choice arrives as the "apps"
        // call.
        reader.applications = new String[] { "VISA CREDIT", "VISA DEBIT" };
        terminal.processSale(new CoreSale(new BigDecimal("12.34")));
        recorder.until("message", CoreMessage.CARD_INSERT_SWIPE);
        reader.insertCard();
        assertEquals(new ArrayList<>(Arrays.asList("VISA CREDIT", "VISA DEBIT")), recorder.until("apps")[1]);
        // Index 1 chooses the second application, VISA DEBIT.
        terminal.submitApplication(1);
        CoreSaleResponse response = recorder.sign();
        assertEquals(Arrays.asList("A", "emvSig"), Arrays.asList(response.getCode(), response.getTransactionType()));
        String tlv = server.transactions().get(0).getAsJsonObject("paymentMethod").getAsJsonObject("emvTlv").get("tlvString").getAsString();
        // The stored TLV string must begin and end with these exact segments, and the last one
        // carries the digits of 12.34.
        assertTrue(tlv, tlv.startsWith("9f0607A0000000031010") && tlv.endsWith("9F0206000000001234"));
        // reader.result stays negative until the reader has its final outcome, so the test waits
        // for it.
        waitFor(() -> reader.result >= 0);
        assertEquals(0x00, reader.result); // the reader approved once it had the issuer's answer and the terminal time
    }

    @Test
    public void chipSaleWithPinGoesOnlineWithoutSignature() throws Exception {
        // With this PIN result the sale passes ENTER_PIN and ENTERED and is approved without a
        // signature step.
        reader.emvPinResult = 0xF8;
        terminal.processSale(new CoreSale(new BigDecimal("20.00")));
        recorder.until("message", CoreMessage.CARD_INSERT_SWIPE);
        reader.insertCard();
        recorder.until("message", CoreMessage.ENTER_PIN);
        recorder.until("message", CoreMessage.ENTERED);
        // There is no sign() step here, because the response arrives directly as the "sale" call.
        CoreSaleResponse response = (CoreSaleResponse) recorder.until("sale")[1];
        assertEquals(Arrays.asList("A", "emvPin"), Arrays.asList(response.getCode(), response.getTransactionType()));
    }

    @Test
    public void pinTimeoutIsReportedAsDeviceError() throws Exception {
        reader.emvPinResult = 0xFD;
        terminal.processSale(new CoreSale(new BigDecimal("20.00")));
        recorder.until("message", CoreMessage.CARD_INSERT_SWIPE);
        reader.insertCard();
        assertEquals(CoreDeviceError.TIMEOUT, recorder.until("deviceError")[1]);
        // A PIN timeout gives two device errors in this order: TIMEOUT, then TERMINATED.
        assertEquals(CoreDeviceError.TERMINATED, recorder.until("deviceError")[1]);
    }

    @Test
    public void cancelledSaleStopsTheCardCheck() throws Exception {
        terminal.processSale(new CoreSale(new BigDecimal("5.00")));
        recorder.until("message", CoreMessage.CARD_INSERT_SWIPE);
        terminal.cancelTransaction();
        assertEquals(CoreDeviceError.TRANSACTION_CANCELLED, recorder.until("deviceError")[1]);
        // Cancelling must send the reader a frame that starts with 7E. fromHost holds, as hex
        // strings, the frames the reader received.
        assertTrue(reader.fromHost.toString(), reader.fromHost.stream().anyMatch(f -> f.startsWith("7E")));
    }

    @Test
    public void releaseResourcesDisconnectsTheReader() throws Exception {
        terminal.releaseResources();
        assertEquals(DeviceEnum.NOMAD, recorder.until("disconnected")[1]);
        // After release the terminal falls back to NODEVICE.
        assertEquals(DeviceEnum.NODEVICE, terminal.getDevice());
    }
}
