package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.stubs.AudioJackReader;
import com.elvevo.stubs.MerchantServer;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Walker plugin through AndroidTerminal on the audio-jack reader stand-in and the merchant-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalkerTest {
    /** Card number, cardholder name JANE DOE, expiry 2028-12-31, AID, country 0840, cryptogram. */
    static final String CHIP = "5A0847617390010101195F20084A414E4520444F455F24032812314F07A00000000310109F1A0208409F260811223344556677889F34031E0300";
    MerchantServer server;
    final AndroidTerminalTest.Recorder recorder = new AndroidTerminalTest.Recorder();
    final AudioJackReader reader = new AudioJackReader();
    Activity activity;
    AndroidTerminal terminal;
    Object[] connected;

    @Before
    public void connect() throws Exception {
        server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the engine is one per process and keeps the context it was made with: a new one for this test
        EmvSwipeController.getInstance(activity, new WalkerEventListener(null)).deleteEmvSwipeController();
        terminal = new AndroidTerminal(recorder);
        terminal.initWithConfiguration(activity, "2000101", "demo-secret-2000101");
        recorder.until("settings");
        terminal.initDevice(DeviceEnum.WALKER);
        recorder.until("message", CoreMessage.DEVICE_NOT_CONNECTED);
        // the reader is plugged in once the plugin listens to the jack
        reader.plugIn(activity);
        connected = recorder.until("connected");
    }

    @After
    public void stop() {
        terminal.releaseResources();
        // Unplugged after release, so the next test starts with no reader on the jack.
        reader.unplug(activity);
        server.stop();
    }

    @Test
    public void pluggedReaderConnects() {
        assertEquals(DeviceEnum.WALKER, connected[1]);
        assertEquals("jack", ((java.util.Map<?, ?>) connected[2]).get("connectionType"));
        assertEquals(DeviceEnum.WALKER, terminal.getDevice());
    }

    @Test
    public void swipedSaleIsApproved() throws Exception {
        terminal.processSale(new CoreSale(new BigDecimal("12.34")));
        recorder.until("message", CoreMessage.CARD_INSERT_SWIPE);
        // A swipe with both a track 1 and a track 2 string. The terminal reports
        // CARD_SWIPE_DETECTED before the signature step.
        reader.present(AudioJackReader.Card.swipe("B4761739001010119^DOE/JANE^28121011000", "4761739001010119=28121011000"));
        recorder.until("message", CoreMessage.CARD_SWIPE_DETECTED);
        assertEquals("A", recorder.sign().getCode());
        JsonObject stored = server.transactions().get(0);
        // Compared after trim, so any padding around the stored name does not matter.
        assertEquals("DOE/JANE", stored.get("cardHolderName").getAsString().trim());
        JsonObject track2 = stored.getAsJsonObject("paymentMethod").getAsJsonObject("track2");
        assertEquals(reader.ksn, track2.get("ksn").getAsString());
        // An ordinary swipe is stored with fallback false.
        assertFalse(track2.get("fallback").getAsBoolean());
    }

    @Test
    public void chipCardIsSwipedAsFallbackOnlyAfterItsChipFailed() throws Exception {
        // The unreadable chip is presented before the sale starts, so the first read fails and the
        // terminal asks for REINSERT_OR_SWIPE.
        reader.present(AudioJackReader.Card.unreadableChip());
        terminal.processSale(new CoreSale(new BigDecimal("20.00")));
        recorder.until("message", CoreMessage.REINSERT_OR_SWIPE);
        reader.present(AudioJackReader.Card.swipe("B4761739001010119^DOE/JANE^28122011000", "4761739001010119=28122011000"));
        // Runs the main looper's tasks that fall due within two seconds, so delayed work runs
        // before the swipe is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        recorder.until("message", CoreMessage.CARD_SWIPE_DETECTED);
        assertEquals("A", recorder.sign().getCode());
        // A swipe that follows a failed chip read is stored with fallback true.
        assertTrue(server.transactions().get(0).getAsJsonObject("paymentMethod").getAsJsonObject("track2").get("fallback").getAsBoolean());
    }

    @Test
    public void chipSaleOnTheSecondApplicationGoesOnline() throws Exception {
        // The chip card carries the CHIP data and two applications, so the terminal asks for a
        // choice after CARD_DETECTED.
        reader.present(AudioJackReader.Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT"));
        terminal.processSale(new CoreSale(new BigDecimal("12.34")));
        recorder.until("message", CoreMessage.CARD_DETECTED);
        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), recorder.until("apps")[1]);
        // Index 1 chooses VISA DEBIT, the second application.
        terminal.submitApplication(1);
        recorder.until("message", CoreMessage.CARD_ACCEPTED);
        assertEquals("A", recorder.sign().getCode());
        JsonObject stored = server.transactions().get(0);
        // Here the name comes from the chip data and is stored as JANE DOE, not in the DOE/JANE
        // form of a swipe.
        assertEquals("JANE DOE", stored.get("cardHolderName").getAsString());
        String tlv = stored.getAsJsonObject("paymentMethod").getAsJsonObject("emvTlv").get("tlvString").getAsString();
        // The TLV sent to the server must start with these fixed segments in this order.
        assertTrue(tlv, tlv.startsWith("DF7807FFFF9876543210DF79074A330000000000" + "9f0607A0000000031010"));
        // The segment that carries the digits of 12.34 must be followed directly by the 5F2A
        // segment, and the last fixed segment must also be present.
        assertTrue(tlv, tlv.contains("9F0206000000001234" + "5F2A020840") && tlv.contains("500A56495341204445424954"));
    }

    @Test
    public void cancelledSaleLeavesTheReaderThenReleaseDisconnects() throws Exception {
        // Device info lists the firmware version and the reader's KSN twice, once for EMV and once
        // for track data.
        assertEquals(Arrays.asList("Firmware Version: 7.11c", "EMV Ksn: " + reader.ksn, "Track Ksn: " + reader.ksn),
                terminal.getDeviceInfo());
        terminal.processSale(new CoreSale(new BigDecimal("5.00")));
        recorder.until("message", CoreMessage.CARD_INSERT_SWIPE);
        terminal.cancelTransaction();
        assertEquals(CoreDeviceError.TRANSACTION_CANCELLED, recorder.until("deviceError")[1]);
        // the reader no longer waits for a card: one swiped now is not read
        reader.present(AudioJackReader.Card.swipe(null, "4761739001010119=28121011000"));
        // About one second of sleeping and idling the looper gives a stray read time to show up
        // before the check.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Element 1 of each recorded call is the message, so this finds any swipe-detected
        // message.
        assertTrue(recorder.calls.toString(), recorder.calls.stream().noneMatch(c -> c[1] == CoreMessage.CARD_SWIPE_DETECTED));
        terminal.releaseResources();
        // Release is reported as a disconnected call for WALKER, and the terminal then reports
        // NODEVICE.
        assertEquals(DeviceEnum.WALKER, recorder.until("disconnected")[1]);
        assertEquals(DeviceEnum.NODEVICE, terminal.getDevice());
    }
}
