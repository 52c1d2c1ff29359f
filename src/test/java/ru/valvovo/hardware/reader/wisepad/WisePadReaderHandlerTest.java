/*
 * Robolectric test in which ClassicReader plays the reader over a classic link to the
 * WisePadController singleton, with the handler as the controller's listener. Setup answers the
 * first device-info request and then waits for init to finish. The test steps through the frames
 * of an inserted-card EMV flow and checks the amount frame the host sends. The recorded listener
 * calls must appear in an exact order.
 */
package ru.valvovo.hardware.reader.wisepad;

import static com.bbpos.wisepad.ClassicReader.frame;
import static com.bbpos.wisepad.ClassicReader.idle;
import static com.bbpos.wisepad.ClassicReader.shortFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbpos.wisepad.ClassicReader;
import com.bbpos.wisepad.WisePadController;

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

import ru.valvovo.hardware.reader.ReaderListener;

/** The host app's handler on the controller, over a classic link whose reader the test plays. */
@RunWith(RobolectricTestRunner.class)
public class WisePadReaderHandlerTest {
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private WisePadReaderHandler handler;
    private ClassicReader reader;

    @Before
    public void connectAndInit() throws Exception {
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ReaderListener.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == int.class ? 0 : null;
                });
        handler = new WisePadReaderHandler(RuntimeEnvironment.getApplication(), "00:11:22:AA:BB:CC", listener);
        reader = new ClassicReader();
        // The reader attaches to the singleton controller built for this handler, so the frames it
        // exchanges drive the handler's callbacks.
        reader.connect(WisePadController.getInstance(RuntimeEnvironment.getApplication(), handler));
        reader.expect(frame(0x08, ClassicReader.PREFIX)); // asked 500 ms after connecting
        reader.send(frame(0x09, 0x00, 0x0C, 0xFF, 0xFF, 0x01, 0x00, 0x03, 0x21, 0x00, 0x00, 0x40, 0x67));
        // Expects the host's short acknowledgement of the device-info frame it was just sent.
        reader.expect(shortFrame(0x09, 0x00));
        await("onStopInit[true]");
        // The reply's contents surface as onBatteryStatus[80] between start and stop of init.
        assertEquals("[onConnectionChanged[true], onStartInit, onBatteryStatus[80], onStopInit[true]]", calls.toString());
        // Clears the setup calls so the EMV test's exact list holds only its own calls.
        calls.clear();
    }

    @After
    public void stop() {
        handler.stop();
        idle();
    }

    @Test
    public void insertedCardRunsEmvWithTheStoredAmount() throws Exception {
        handler.setCurrencyName("USD");
        handler.startEMVTransaction(12.34, "0840", 2);
        handler.requestInsertCard();
        reader.expect(frame(0x7A, ClassicReader.PREFIX));
        reader.send(frame(0x7B, 0x01, 0x01, 0x01)); // ICC
        // Reads the host's next frame without checking it, so that the following expect or read
        // lines up.
        reader.readFrame();
        reader.expect(frame(0x86, ClassicReader.PREFIX, 0x00)); // startEmv(START)
        reader.send(frame(0x87, 0x00));
        reader.readFrame();
        reader.send(frame(0x05));
        reader.readFrame();
        // The fourth frame read after the card check is the amount frame; in the amount it holds,
        // 12.34 with two decimals becomes 000000001234.
        String setAmount = reader.readFrame();
        assertTrue(setAmount, setAmount.startsWith("04") && setAmount.contains("000000001234" + "000000000000" + "0840" + "04"));
        reader.send(frame(0x11, 0x00)); // APPROVED
        await("onEMVFinished[APPROVED, null]");
        assertEquals("[onEMVInserted, onEMVFinished[APPROVED, null]]", calls.toString());
    }

    private void await(String call) {
        // Up to 150 idles, waiting for an exact match; it does not fail on its own.
        for (int i = 0; i < 150 && !calls.contains(call); i++) idle();
    }
}
