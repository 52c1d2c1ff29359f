package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elvevo.stubs.MerchantServer;
import com.google.gson.JsonObject;

import net.galravan.stubs.JackSwiper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RamblerTest {
    /**
     * The swiper reports this KSN, and both the device info and the stored track 2 must carry it.
     */
    static final String KSN = "FFFF9876543210E00001";
    MerchantServer server;
    final AndroidTerminalTest.Recorder recorder = new AndroidTerminalTest.Recorder();
    AndroidTerminal terminal;
    JackSwiper swiper;
    Object[] connected;

    @Before
    public void connect() throws Exception {
        server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        swiper = new JackSwiper(activity, KSN);
        // Plugged in before initDevice, and setup then waits for connected.
        swiper.plugIn();
        terminal = new AndroidTerminal(recorder);
        terminal.initWithConfiguration(activity, "2000101", "demo-secret-2000101");
        recorder.until("settings");
        terminal.initDevice(DeviceEnum.RAMBLER);
        connected = recorder.until("connected");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Starts a sale and waits until the terminal asks for a swipe, which is the point at which the
     * swiper may be swiped.
     */
    void saleAwaitingSwipe(String amount) throws InterruptedException {
        terminal.processSale(new CoreSale(new BigDecimal(amount)));
        recorder.until("message", CoreMessage.CARD_SWIPE);
    }

    @Test
    public void pluggedReaderConnectsWithItsKsn() {
        assertEquals(DeviceEnum.RAMBLER, connected[1]);
        // A jack connection reports only connectionType jack, with no reader name.
        assertEquals(Collections.singletonMap("connectionType", "jack"), connected[2]);
        // Device info lists the API version and the KSN.
        assertEquals(Arrays.asList("API Version: 1.0", "Ksn: " + KSN), terminal.getDeviceInfo());
        assertEquals(DeviceEnum.RAMBLER, terminal.getDevice());
    }

    @Test
    public void swipedSaleIsApproved() throws Exception {
        saleAwaitingSwipe("12.34");
        assertTrue(swiper.swipe("4761739001010119", "DOE/JANE", "1228"));
        CoreSaleResponse response = recorder.sign();
        assertEquals("A", response.getCode());
        JsonObject stored = server.transactions().get(0);
        // The stored PAN keeps the first six and last four digits of the swiped card number.
        assertEquals("476173******0119", stored.get("maskedPan").getAsString());
        assertEquals("DOE/JANE", stored.get("cardHolderName").getAsString());
        assertEquals(KSN, stored.getAsJsonObject("paymentMethod").getAsJsonObject("track2").get("ksn").getAsString());
    }

    @Test
    public void noisySwipeIsReportedAsTransactionError() throws Exception {
        saleAwaitingSwipe("5.00");
        swiper.swipeNoisy("4761739001010119", "DOE/JANE", "1228");
        // A corrupted swipe signal ends as TRANSACTION_ERROR instead of a sale.
        assertEquals(CoreDeviceError.TRANSACTION_ERROR, recorder.until("deviceError")[1]);
    }

    @Test
    public void releaseResourcesDisconnectsAndStopsListeningToTheJack() throws Exception {
        terminal.releaseResources();
        assertEquals(DeviceEnum.RAMBLER, recorder.until("disconnected")[1]);
        // After release the plugin no longer listens to the jack. Unplugging now, then waiting and
        // idling the looper, must leave no disconnected call in the record.
        swiper.unplug();
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recorder.calls.toString(), recorder.calls.stream().noneMatch(c -> c[0].equals("disconnected")));
        assertEquals(DeviceEnum.NODEVICE, terminal.getDevice());
    }
}
