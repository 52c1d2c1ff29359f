package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;

import com.zallatia.stubs.AudioJackReader;

import net.galravan.stubs.JackSwiper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static final String KSN = "FFFF9876543210E00001";
    final List<String> events = new CopyOnWriteArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();
    Card card;

    final Object handlers = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{CardFlightDeviceHandler.class, CardFlightAutoConfigHandler.class},
            (proxy, method, args) -> {
                if (args != null && args[0] instanceof Card) card = (Card) args[0];
                events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });

    @Before
    public void phone() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    void plugIn(JackSwiper swiper) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        swiper.plugIn();
    }

    /** The app starts with a handler and this reader type preferred (0 = auto-detect); nothing is plugged in yet. */
    Reader start(int type) {
        Reader reader = new Reader(context, (CardFlightDeviceHandler) handlers, (CardFlightAutoConfigHandler) handlers, type);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        events.clear();
        return reader;
    }

    void await(String event) throws InterruptedException {
        for (int i = 0; i < 1000 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.stream().anyMatch(e -> e.startsWith(event)));
    }

    Reader ramblerReady(JackSwiper swiper) throws InterruptedException {
        Reader reader = start(2);
        plugIn(swiper);
        await("readerIsAttached");
        reader.beginSwipe();
        await("readerIsConnected[true, null]");
        return reader;
    }

    @Test
    public void ramblerAttachesOnPlugAndReadsASwipe() throws Exception {
        JackSwiper swiper = new JackSwiper(context, KSN);
        Reader reader = ramblerReady(swiper);
        assertEquals(Arrays.asList("readerIsConnecting", "readerIsAttached"), events.subList(0, 2));
        assertEquals("Swipe Reader", reader.getReaderPublicName());
        assertTrue(swiper.swipe("4761739001010119", "DOE/JANE ", "1228"));
        await("readerCardResponse");
        assertEquals("0119", card.getLast4());
        assertEquals("DOE/JANE", card.getName());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(28, card.getExpirationYear());
        assertTrue(card.getCardData().startsWith("4514" + KSN));
    }

    @Test
    public void ramblerSwipeTimesOut() throws Exception {
        Reader reader = ramblerReady(new JackSwiper(context, KSN));
        reader.setSwipeTimeoutDuration(2);
        reader.beginSwipe();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await("readerCardResponse[null, " + CardFlightError.SWIPE_TIMEOUT + "]");
    }

    @Test
    public void tearDownStopsTheReaderAndTheNextDefaultIsNew() throws Exception {
        JackSwiper swiper = new JackSwiper(context, KSN);
        context.getSharedPreferences("com.cardflight.sdk", 0).edit().putInt("LAST_USED_READER_KEY", 2).commit();
        Reader reader = Reader.getDefault(context).setDeviceHandler((CardFlightDeviceHandler) handlers);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plugIn(swiper);
        await("readerIsAttached");
        Reader.tearDown();
        events.clear();
        swiper.unplug();
        swiper.plugIn();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Arrays.asList(), events);
        assertTrue(!reader.hasReader());
        assertNotSame(reader, Reader.getDefault(context));
    }

    @Test
    public void shuttleAttachesOnPlugAndReadsASwipe() throws Exception {
        Reader reader = start(1);
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        await("readerIsConnecting");
        java.lang.reflect.Field driver = Reader.class.getDeclaredField("shuttleReader");
        driver.setAccessible(true);
        AudioJackReader device = new AudioJackReader(((ShuttleReader) driver.get(reader)).reader.getTaskManager().getTransport().getLink());
        try {
            await("readerIsAttached");
            assertEquals("Shuttle", reader.getReaderPublicName());
            reader.beginSwipe();
            await("readerIsConnected[true, null]");
            device.swipe(0, "%B4761739001010119^DOE/JANE^2812101?");
            await("readerCardResponse");
            assertEquals("0119", card.getLast4());
            assertEquals("JANE DOE ", card.getName());
            assertEquals(12, card.getExpirationMonth());
            assertEquals(28, card.getExpirationYear());
        } finally {
            device.unplug();
        }
    }
}
