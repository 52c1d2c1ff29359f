/*
 * Robolectric tests of a ReaderController listening to a JackSwiper that holds a fixed KSN. The
 * listener is a dynamic proxy that records each call by name and arguments in order. The await and
 * armed helpers wait on those records while idling the main looper. The tests cover plug detection
 * and reading the KSN, decode errors, frame errors from decodeFrame, silence after stop and
 * delete, an unplug during a swipe, and a headset that never answers.
 */
package net.galravan.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.galravan.stubs.JackSwiper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReaderControllerTest {
    /**
     * The KSN the swiper is built with; onGetKsnCompleted is expected to report exactly this
     * value.
     */
    static final String KSN = "FFFF9876543210E00001";
    final List<String> events = new ArrayList<>();
    Context context;
    JackSwiper swiper;
    ReaderController reader;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        swiper = new JackSwiper(context, KSN);
        // Every listener method lands here and is recorded as its name followed by Arrays.toString
        // of its arguments, for example "onDecodeError[DECODE_CRC_ERROR]". It returns null, which
        // only suits methods that return void.
        reader = new ReaderController(context, (ReaderController.ReaderStateChangedListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ReaderController.ReaderStateChangedListener.class},
                (proxy, method, args) -> {
                    events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                }));
    }

    /**
     * Up to 500 rounds of idling the main looper and sleeping 10 ms, then an assertion whose
     * message is the full event list.
     */
    void await(String event) throws InterruptedException {
        for (int i = 0; i < 500 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith(event)));
    }

    /**
     * Brings the reader to the point where it waits for a swipe: the device is plugged in,
     * detection is on, and the reader has been started.
     */
    void armed() throws InterruptedException {
        swiper.plugIn();
        reader.setDetectDeviceChange(true);
        reader.startReader();
        await("onWaitingForCardSwipe");
    }

    @Test
    public void connectsOnPlugAndReadsKsn() throws Exception {
        reader.setDetectDeviceChange(true);
        assertFalse(reader.isDevicePresent());
        swiper.plugIn();
        await("onDevicePlugged");
        assertTrue(reader.isDevicePresent());
        reader.getReaderKsn();
        await("onGetKsnCompleted[" + KSN + "]");
        // An exact list, so any extra or out-of-order callback fails the test.
        assertEquals(Arrays.asList("onWaitingForDevice", "onDevicePlugged", "onGetKsnCompleted[" + KSN + "]"), events);
        assertEquals(ReaderController.ReaderControllerState.STATE_IDLE, reader.getReaderState());
    }

    @Test
    public void rejectsNoisyAndUnreadableSwipes() throws Exception {
        armed();
        swiper.swipeNoisy("4761739001010119", "DOE/JANE", "1228");
        await("onDecodeError[DECODE_CRC_ERROR]");
        // The earlier onWaitingForCardSwipe is still in the list, so it has to be cleared or the
        // next await would return at once.
        events.clear();
        reader.startReader();
        await("onWaitingForCardSwipe");
        swiper.swipeBadStripe();
        await("onDecodeError[DECODE_SWIPE_FAIL]");
    }

    @Test
    public void framesWithoutPreambleOrWithWrongLengthAreCommErrors() {
        byte[] shortPreamble = new byte[1 + 4 * 8];
        shortPreamble[0] = 1;
        byte[] badLength = new byte[9 + 4 * 8];
        badLength[8] = 1;
        badLength[9 + 8 + 7] = 1;
        for (byte[] bits : new byte[][]{shortPreamble, badLength}) {
            try {
                // Both bit arrays have to fail with DECODE_COMM_ERROR. Reaching the next line
                // means decodeFrame returned normally, and the test fails there.
                ReaderController.decodeFrame(bits);
                throw new AssertionError();
            } catch (ReaderController.FrameError e) {
                assertEquals(ReaderController.DecodeResult.DECODE_COMM_ERROR, e.result);
            }
        }
    }

    @Test
    public void stoppedAndDeletedReaderReportsNothing() throws Exception {
        armed();
        reader.stopReader();
        assertEquals(ReaderController.ReaderControllerState.STATE_IDLE, reader.getReaderState());
        swiper.swipe("4761739001010119", "DOE/JANE", "1228");
        reader.deleteReader();
        swiper.unplug();
        // Gives any late callback from the swipe or the unplug time to be posted, and idle runs
        // it, before the list is checked.
        Thread.sleep(800);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the event recorded while arming is present.
        assertEquals(Arrays.asList("onWaitingForCardSwipe"), events);
    }

    @Test
    public void unplugDuringSwipeInterrupts() throws Exception {
        armed();
        swiper.unplug();
        await("onInterrupted");
        assertEquals(Arrays.asList("onWaitingForCardSwipe", "onInterrupted", "onDeviceUnplugged"), events);
        reader.startReader();
        // With the device gone, starting again reports onNoDeviceDetected.
        assertTrue(events.contains("onNoDeviceDetected"));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void headsetThatDoesNotAnswerGivesEmptyKsn() throws Exception {
        // a plain headset: the (unplugged) swiper does not answer
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1));
        // The headset is reported plugged in but nothing answers, so the KSN comes back empty.
        reader.getReaderKsn();
        await("onGetKsnCompleted[]");
    }
}
