/*
 * Base for the reader tests. One dynamic proxy implements the device, auto-config and EmvSwipe
 * listener interfaces, records each callback as its method name plus its arguments in events, and
 * keeps the last Card and Charge passed first. start builds a Reader on that proxy and clears
 * startup events. jack sends the headset broadcast, await polls events for a prefix while idling
 * the main looper, and stopReader stops the reader after each test.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The app's side of Reader in the reader tests: handlers that record each callback. */
abstract class ReaderTestBase {
    /**
     * A copy-on-write list, so tests can stream over it while callbacks append from other threads.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final Context context = RuntimeEnvironment.getApplication();
    final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    Card card;
    Charge charge;
    Reader reader;

    final Object handlers = Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[]{CardFlightDeviceHandler.class, CardFlightAutoConfigHandler.class, com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener.class},
            (proxy, method, args) -> {
                // Only the first argument is checked, so a Card or Charge in a later position is
                // not kept; args is null for methods with no parameters.
                if (args != null && args[0] instanceof Card) card = (Card) args[0];
                if (args != null && args[0] instanceof Charge) charge = (Charge) args[0];
                // Entries read like "readerIsConnected[true, null]", and await matches them by
                // prefix.
                events.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
            });

    @Before
    public void phone() {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    @After
    public void stopReader() {
        // reader is set only by start, so tests that build a Reader another way stop it
        // themselves.
        if (reader != null) reader.StopReader();
    }

    /** The app starts with this reader type preferred (0 = auto-detect); nothing is plugged in yet. */
    Reader start(int type) {
        reader = new Reader(context, (CardFlightDeviceHandler) handlers, (CardFlightAutoConfigHandler) handlers, type);
        // One second of looper time lets startup callbacks run; they are then cleared so tests see
        // only what follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        events.clear();
        return reader;
    }

    /** Something with a microphone goes into the jack (or comes out). */
    void jack(boolean plugged) {
        audio.setWiredHeadsetOn(plugged);
        // Both extras are 1 on plug and 0 on unplug; a sticky broadcast also reaches a receiver
        // registered later.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0).putExtra("microphone", plugged ? 1 : 0));
    }

    void await(String event) throws InterruptedException {
        // Up to 3000 rounds of idle plus 10 ms sleep, at least 30 s. A prefix match lets a bare
        // name such as "readerCardResponse" match any arguments.
        for (int i = 0; i < 3000 && events.stream().noneMatch(e -> e.startsWith(event)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + events, events.stream().anyMatch(e -> e.startsWith(event)));
    }
}
