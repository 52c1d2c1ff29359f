/*
 * Robolectric tests that drive a ReaderController against an AudioJackReader bound to the
 * controller's own transport link. Each listener callback is turned into a string and added to a
 * shared event list. The await helper consumes entries from that list while idling the main
 * looper, so the callbacks posted there get to run. The tests cover a command round trip and its
 * restored tone, how replies to commands 104 and 103 are read, reset during detection, swipe,
 * cancel, and the rejection of swipes with a stale date.
 */
package com.zallatia.unimagsdk.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.zallatia.acom.Tones;
import com.zallatia.acom.io.SavedState;
import com.zallatia.stubs.AudioJackReader;
import IDTech.MSR.XMLManager.Config;
import IDTech.MSR.uniMag.ReaderController;
import IDTech.MSR.uniMag.ReaderEventListener;
import IDTech.MSR.uniMag.ReaderType;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UniMagTasksTest {
    /**
     * A copy-on-write list, because callbacks may add entries on other threads while await
     * iterates over them and removes them; iterating over a snapshot means a removal inside the
     * loop cannot throw ConcurrentModificationException.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    ReaderController reader;
    AudioJackReader device;

    @Before
    public void setUp() {
        // Card data is recorded as text and command results as hex, so a result reads like "result
        // 5 0641": the command id, then the reply bytes.
        reader = new ReaderController(new ReaderEventListener() {
            public void onCardData(byte flag, byte[] data) { events.add("card " + flag + " " + new String(data)); }
            public void onCommandResult(int id, byte[] data) { events.add("result " + id + " " + Tones.toHexString(data)); }
            public void onMessage(String message) { events.add("message " + message); }
            public void onSwipeReady() { events.add("swipe ready"); }
            public void onDataReceiving() { events.add("receiving"); }
            public void onSwipeRejected() { events.add("rejected"); }
        }, ReaderType.UNIMAG, new Config()) {
            @Override
            public void onConnected() { events.add("connected"); }
        };
        // The device is bound to the controller's own link, so the commands the controller plays
        // reach it and its answers come back the same way.
        device = new AudioJackReader(reader.getTaskManager().getTransport().getLink());
    }

    @After
    public void tearDown() {
        device.unplug();
        reader.stop();
    }

    /**
     * Polls up to 800 rounds, each idling the main looper and then sleeping 10 ms, which is about
     * 8 s. It removes the first event that has the prefix and returns it, so a later await on the
     * same prefix only matches a newer event. On timeout it fails and lists the events still
     * waiting.
     */
    String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 800; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    events.remove(e);
                    return e;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " in " + events);
    }

    @Test
    public void commandsPlayAsFourToneAudioAndTheReplyIsReported() throws Exception {
        reader.start(SavedState.T_2000Hz);
        await("connected");
        // Answers are keyed by the command's hex, so this reply is returned only for the bytes B4
        // E1.
        device.answers.put("B4E1", new byte[] {0x06, 0x41});
        reader.sendCommand(new byte[] {(byte) 0xB4, (byte) 0xE1}, 5);
        assertEquals("result 5 0641", await("result"));
        assertEquals("B4E1", Tones.toHexString(device.commands.get(0)));
        assertEquals("power tone back after the command", SavedState.T_2000Hz,
                reader.getTaskManager().getTransport().getLink().getSavedState());
    }

    @Test
    public void command104TakesTheTwoBytesAfterTheMarker() throws Exception {
        // "68" has the marker 6F, a count of 02, then 12 34, giving "061234". "69" has a marker
        // with zero bytes after it, and "6A" has its marker with only one byte left, so both give
        // "00".
        device.answers.put("68", new byte[] {0x01, 0x6F, 0x02, 0x12, 0x34});
        device.answers.put("69", new byte[] {0x6F, 0x02, 0x00, 0x00, 0x55});
        device.answers.put("6A", new byte[] {0x01, 0x02, 0x6F, 0x02, 0x12});
        reader.sendCommand(new byte[] {0x68}, 104);
        assertEquals("result 104 061234", await("result"));
        reader.sendCommand(new byte[] {0x69}, 104);
        assertEquals("marker with zero bytes is a failure", "result 104 00", await("result"));
        reader.sendCommand(new byte[] {0x6A}, 104);
        assertEquals("marker too near the end", "result 104 00", await("result"));
    }

    @Test
    public void command103RestartsTheReaderOnlyOnTheFirst06EE() throws Exception {
        device.answers.put("67", new byte[] {0x06, (byte) 0xEE});
        reader.sendCommand(new byte[] {0x67}, 103);
        await("connected"); // restarted: powered up and detected again
        // Once "connected" is consumed the list is empty, so the first 06EE produced no result
        // event; only the second one does.
        assertTrue(events.isEmpty());
        reader.sendCommand(new byte[] {0x67}, 103);
        assertEquals("result 103 06EE", await("result"));
    }

    @Test
    public void detectionResetsAReaderThatComesUpBadly() throws Exception {
        // This packet is queued for power-up, and the check after connecting shows that detection
        // used it up.
        device.powerUpPackets.add(new byte[] {0x15});
        reader.start(SavedState.T_2000Hz);
        await("connected");
        assertTrue(device.powerUpPackets.isEmpty());
    }

    @Test
    public void swipeIsAcknowledgedThenTheCardIsDelivered() throws Exception {
        reader.requestSwipe();
        await("swipe ready");
        // The card event carries the flag in decimal, followed by the track text unchanged.
        device.swipe(0x04, "%B4111111111111111^DOE/JOHN^2512101?");
        await("receiving");
        assertEquals("card 4 %B4111111111111111^DOE/JOHN^2512101?", await("card"));
    }

    @Test
    public void cancelSwipeShowsTheReadersAnswer() throws Exception {
        reader.cancelSwipe();
        assertEquals("message Card swipe cancelled successfully. (0x02)", await("message"));
    }

    @Test
    public void errorSwipesWithAStaleDateAreRejectedFromTheThird() throws Exception {
        Calendar now = Calendar.getInstance();
        // The two-digit year and the week of the year, in the form the card data carries at bytes
        // 3 and 4.
        byte year = (byte) (now.get(Calendar.YEAR) % 100), week = (byte) now.get(Calendar.WEEK_OF_YEAR);
        SwipeTimeoutTask task = new SwipeTimeoutTask(reader, 1);
        // Last year's date: the first two such swipes are still delivered as card events.
        task.cardData = new byte[] {0, 0x25, 0x45, (byte) (year - 1), week, 1, 2};
        new CardDataHandler(task).run();
        new CardDataHandler(task).run();
        assertEquals(2, events.stream().filter(e -> e.startsWith("card")).count());
        // The same year but two weeks back: it counts as fresh, so it is delivered as the third
        // event.
        task.cardData = new byte[] {0, 0x25, 0x45, year, (byte) (week - 2), 1, 2};
        new CardDataHandler(task).run();
        assertTrue("two weeks old still passes", events.get(2).startsWith("card"));
        // The third swipe with last year's date is the one turned down: it gives an empty message
        // followed by "rejected".
        task.cardData = new byte[] {0, 0x25, 0x45, (byte) (year - 1), week, 1, 2};
        new CardDataHandler(task).run();
        assertEquals("[message , rejected]", events.subList(3, events.size()).toString());
    }
}
