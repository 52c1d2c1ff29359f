/*
 * Drives Reader through two audio-jack swipe readers: type 2 on a JackSwiper, and type 1, whose
 * ShuttleReader driver talks to an AudioJackReader. It checks attach on plug, parsing a swipe into
 * a Card, swipe timeout, teardown, prompt cancel, and auto-config saving a profile. Assertions
 * wait on recorded callback names through ReaderTestBase.await rather than on fixed delays.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.zallatia.stubs.AudioJackReader;

import net.galravan.stubs.JackSwiper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** Reader on the swipe readers: the Rambler (JackSwiper stand-in) and the Shuttle (uniMag stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends ReaderTestBase {
    /**
     * Swiped card data must begin with "4514" followed by this value.
     */
    static final String KSN = "FFFF9876543210E00001";

    /**
     * The wired-headset flag is set before plugging so Reader sees a headset. beginSwipe after
     * attach must be answered by readerIsConnected with true and null.
     */
    Reader ramblerReady(JackSwiper swiper) throws InterruptedException {
        Reader reader = start(2);
        audio.setWiredHeadsetOn(true);
        swiper.plugIn();
        await("readerIsAttached");
        reader.beginSwipe();
        await("readerIsConnected[true, null]");
        return reader;
    }

    @Test
    public void ramblerAttachesOnPlugAndReadsASwipe() throws Exception {
        JackSwiper swiper = new JackSwiper(context, KSN);
        Reader reader = ramblerReady(swiper);
        // start() cleared the events, so the first two recorded are connecting then attached.
        assertEquals(Arrays.asList("readerIsConnecting", "readerIsAttached"), events.subList(0, 2));
        assertEquals("Swipe Reader", reader.getReaderPublicName());
        assertTrue(swiper.swipe("4761739001010119", "DOE/JANE ", "1228"));
        await("readerCardResponse");
        assertEquals("0119", card.getLast4());
        // The swiped name "DOE/JANE " comes back without its trailing space, and "1228" gives
        // month 12, year 28.
        assertEquals("DOE/JANE", card.getName());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(28, card.getExpirationYear());
        assertTrue(card.getCardData().startsWith("4514" + KSN));
    }

    @Test
    public void ramblerSwipeTimesOut() throws Exception {
        Reader reader = ramblerReady(new JackSwiper(context, KSN));
        // A 2 s timeout; idling 3 s of looper time lets it fire without a real wait, answering
        // with a null card and SWIPE_TIMEOUT.
        reader.setSwipeTimeoutDuration(2);
        reader.beginSwipe();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("readerCardResponse[null, " + CardFlightError.SWIPE_TIMEOUT + "]");
    }

    @Test
    public void tearDownStopsTheReaderAndTheNextDefaultIsNew() throws Exception {
        JackSwiper swiper = new JackSwiper(context, KSN);
        // Stores type 2 as the last used reader so getDefault picks it.
        context.getSharedPreferences("com.cardflight.sdk", 0).edit().putInt("LAST_USED_READER_KEY", 2).commit();
        Reader reader = Reader.getDefault(context).setDeviceHandler((CardFlightDeviceHandler) handlers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        audio.setWiredHeadsetOn(true);
        swiper.plugIn();
        await("readerIsAttached");
        // After teardown and a cleared list, replugging must raise no callback at all. The old
        // Reader has no reader, and getDefault builds a new one.
        Reader.tearDown();
        events.clear();
        swiper.unplug();
        swiper.plugIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(), events);
        assertFalse(reader.hasReader());
        assertNotSame(reader, Reader.getDefault(context));
    }

    /** The jack is plugged: the broadcast starts the Shuttle; its device listens before the Shuttle's config load ends. */
    AudioJackReader shuttlePlugged(Reader reader) throws Exception {
        // The broadcast only queues work, so looper tasks run one at a time, at most 10, until the
        // private shuttleReader field is set by reflection.
        jack(true);
        java.lang.reflect.Field driver = Reader.class.getDeclaredField("shuttleReader");
        driver.setAccessible(true);
        for (int i = 0; i < 10 && driver.get(reader) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The device is wrapped around the link under the driver's transport, so its swipes and
        // recorded commands go through that link.
        return new AudioJackReader(((ShuttleReader) driver.get(reader)).reader.getTaskManager().getTransport().getLink());
    }

    @Test
    public void shuttleAttachesOnPlugAndReadsASwipe() throws Exception {
        Reader reader = start(1);
        AudioJackReader device = shuttlePlugged(reader);
        try {
            await("readerIsAttached");
            assertEquals("Shuttle", reader.getReaderPublicName());
            reader.beginSwipe();
            await("readerIsConnected[true, null]");
            device.swipe(0, "%B4761739001010119^DOE/JANE^2812101?");
            await("readerCardResponse");
            assertEquals("0119", card.getLast4());
            // This reader gives "JANE DOE " with a trailing space, where the other gives
            // "DOE/JANE".
            assertEquals("JANE DOE ", card.getName());
            assertEquals(12, card.getExpirationMonth());
            assertEquals(28, card.getExpirationYear());
            // a cancel during a swipe goes out at once, not after the swipe's 10 s
            events.clear();
            reader.beginSwipe();
            await("readerIsConnected[true, null]");
            reader.StopSwipe();
            // Waits up to about 3 s of real time for the one-byte command 5 to reach the device.
            for (int i = 0; i < 300 && device.commands.stream().noneMatch(c -> c.length == 1 && c[0] == 5); i++) {
                Thread.sleep(10);
            }
            assertTrue(device.commands.stream().anyMatch(c -> c.length == 1 && c[0] == 5));
        } finally {
            // In finally so the device is unplugged even when an assertion fails.
            device.unplug();
        }
    }

    @Test
    public void shuttleAutoConfigRunsToAProfile() throws Exception {
        Reader reader = start(1);
        reader.startAutoConfigProcess();
        AudioJackReader device = shuttlePlugged(reader);
        // the reader comes up badly at the phone's settings (and at the first one auto-config tries)
        for (int i = 0; i < 4; i++) {
            // Each queued packet answers one power-up.
            device.powerUpPackets.add(new byte[] {0x15});
        }
        try {
            await("autoConfigFinished");
            await("readerIsAttached");
            assertTrue(events.toString(), events.contains("autoConfigProgressUpdate[20]"));
            com.ralnenor.util.ProfileDatabase profiles = new com.ralnenor.util.ProfileDatabase(context);
            profiles.open();
            // The profile auto-config saved has volume 75.
            assertEquals(75, profiles.loadProfile().volume);
            profiles.close();
        } finally {
            device.unplug();
        }
    }
}
