/*
 * Robolectric test of WisePadReaderHandler with a WisePadStandIn listening on a paired address,
 * reached through the ShadowWisePadDevice shadow. Setup starts the handler, waits for init, opens
 * a 12.34 USD transaction and asks for a card. The call list is cleared only after that. The tests
 * then check a swipe, a chip card approved online followed by a PIN, and stopping the handler
 * while it waits for a card.
 */
package ru.valvovo.hardware.reader.wisepad;

import static com.bbpos.wisepad.ClassicReader.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.bbpos.stubs.wisepad.ShadowWisePadDevice;
import com.bbpos.stubs.wisepad.WisePadStandIn;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.valvovo.hardware.reader.ReaderListener;

/** The host app's handler started on the stand-in reader (paired, Bluetooth classic): swipe, chip with PIN, stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWisePadDevice.class)
public class WisePadReaderHandlerJobsTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final WisePadStandIn reader = new WisePadStandIn("WP 0004");
    private WisePadReaderHandler handler;

    @Before
    public void start() {
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ReaderListener.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    // The host's online answer: EMV tag 8A with "3030", the approval response
                    // code, so the chip flow ends as APPROVED.
                    if (method.getName().equals("onProcessOnline")) return "8A023030";
                    return method.getReturnType() == int.class ? 0 : null;
                });
        // The reader has to listen on the address before the handler is started on that same
        // address.
        reader.listen("00:11:22:33:44:88");
        handler = new WisePadReaderHandler(RuntimeEnvironment.getApplication(), "00:11:22:33:44:88", listener);
        handler.start();
        await("onStopInit[true]");
        handler.setCurrencyName("USD");
        handler.startEMVTransaction(12.34, "0840", 2);
        handler.requestInsertCard();
        await("onWaitingForCard");
        // Clears the setup calls so that each test's index checks begin at its own first call.
        calls.clear();
    }

    @After
    public void stop() {
        handler.stop();
        idle();
    }

    @Test
    public void swipedCard() {
        reader.serviceCode = "101";
        reader.swipeCard();
        await("onCardSwiped", "");
        // Track 2 as 24 bytes: the 24 digits of PAN, D, 2612 and 101, padded with 12 FF bytes to
        // 48 hex digits.
        String track2 = "4111111111111111D2612101" + "FF".repeat(12);
        // KSN, then track 2, then ";" and track 1, all joined in one argument.
        assertEquals(true, calls.get(0).startsWith("onCardSwiped[FFFF9876543210E00003" + track2 + ";")); // KSN, track 2, then track 1
    }

    @Test
    public void chipCardApprovedOnlineThenPin() {
        reader.emvPinResult = 0xF8;
        reader.insertCard();
        await("onEMVFinished[APPROVED, null]");
        handler.requestPin();
        await("onPinEntered[FFFF9876543210E00002041225EEEEEEEEEE]");
        assertEquals(calls.toString(), "onEMVInserted", calls.get(0));
        // 9F02 with 06 bytes holds the amount 12.34 as 000000001234 in minor units.
        assertEquals(true, calls.get(1).startsWith("onProcessOnline[") && calls.get(1).contains("9F0206000000001234"));
        assertEquals("[onEMVFinished[APPROVED, null], onPinEntered[FFFF9876543210E00002041225EEEEEEEEEE]]", calls.subList(2, calls.size()).toString());
    }

    @Test
    public void stopCancelsTheCardWaitAndDisconnects() {
        handler.stop();
        // Up to 150 idles until the link drops.
        for (int i = 0; i < 150 && handler.isConnected(); i++) idle();
        assertFalse(handler.isConnected());
        reader.insertCard();
        idle();
        // After stop, a card insertion reaches the listener with nothing.
        assertEquals("[]", calls.toString());
    }

    private void await(String call) {
        await(call, null);
    }

    /** Waits for a call equal to call, or (prefix given) one starting with call. */
    private void await(String call, String prefix) {
        // The prefix argument is only a flag: when it is non-null, calls are matched with
        // startsWith, otherwise by equality. It gives up after 250 idles without failing; the
        // callers assert afterwards.
        for (int i = 0; i < 250 && calls.stream().noneMatch(c -> prefix == null ? c.equals(call) : c.startsWith(call)); i++) idle();
    }
}
