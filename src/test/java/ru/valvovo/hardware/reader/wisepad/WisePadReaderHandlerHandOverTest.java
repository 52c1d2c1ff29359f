/*
 * Robolectric test in which a FramedCardReader, built with its settings and attached to an RFCOMM
 * socket, plays the reader behind WisePadController. A WisePadReaderHandler wired to a recording
 * ReaderListener proxy is the controller's listener. After startBTv2WithSocket, the test waits for
 * initialisation to finish and then takes one swipe. It checks the clear KSN and decrypts both
 * track fields with the settings' DATA_KEY.
 */
package ru.valvovo.hardware.reader.wisepad;

import static com.bbpos.wisepad.ClassicReader.idle;
import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.bbpos.stubs.FramedCardReader;
import com.bbpos.wisepad.WisePadController;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.valvovo.hardware.reader.ReaderListener;

/** The host app's handler on a classic link whose newer-protocol reader the controller hands over to the facade: init, a swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FramedCardReader.SocketShadow.class)
public class WisePadReaderHandlerHandOverTest {
    @Test
    public void handlerStartsWhenTheHandedOverLinkIsUpAndTakesASwipe() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        // Returns 0 for methods declared to return int and null for all others.
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ReaderListener.class },
                (proxy, method, args) -> {
                    calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return method.getReturnType() == int.class ? 0 : null;
                });
        // DATA_KEY is 48 hex digits, a 24-byte key; the test later uses it to decrypt the swiped
        // tracks.
        Hashtable<String, String> settings = new Hashtable<>();
        settings.put("D3", "5750");
        settings.put("C0", "FFFF9876543210E00001");
        settings.put("DATA_KEY", "0123456789ABCDEFFEDCBA98765432100123456789ABCDEF");
        FramedCardReader reader = new FramedCardReader(settings);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99");
        // The well-known Serial Port Profile UUID.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        reader.attach(socket);
        WisePadReaderHandler handler = new WisePadReaderHandler(RuntimeEnvironment.getApplication(), device.getAddress(), listener);
        WisePadController.getInstance(RuntimeEnvironment.getApplication(), handler).startBTv2WithSocket(device, socket);
        for (int i = 0; i < 250 && !calls.contains("onStopInit[true]"); i++) idle();
        // Idles 25 more times so that a duplicate connection event would show up in the exact list
        // below.
        for (int i = 0; i < 25; i++) idle(); // no second connected event
        assertEquals("[onConnectionChanged[true], onStartInit, onStopInit[true]]", calls.toString());
        reader.present(new FramedCardReader.Card("4761739001010010", "2512", "JANE DOE", "SWIPE", null));
        handler.requestInsertCard();
        for (int i = 0; i < 250 && calls.stream().noneMatch(c -> c.startsWith("onCardSwiped")); i++) idle();
        // The handler's string runs "onCardSwiped[" (13 chars), then the KSN (20, ending at 33),
        // then encrypted track 2 as 48 hex digits (33 to 81), then ";" at 81, then track 1 hex up
        // to the closing "]".
        String swiped = calls.stream().filter(c -> c.startsWith("onCardSwiped")).findFirst().orElse(""); // [KSN, track 2, ";", track 1]
        assertEquals("onCardSwiped[FFFF9876543210E00001", swiped.substring(0, 33));
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HexFormat.of().parseHex(settings.get("DATA_KEY")), "DESede"));
        // Track 2 in clear: the PAN, the D separator, 2512 from the card's expiry, then 201 and F
        // fill; only the first 26 hex digits are compared.
        assertEquals("4761739001010010d2512201ff", HexFormat.of().formatHex(des.doFinal(HexFormat.of().parseHex(swiped.substring(33, 81)))).substring(0, 26));
        // Track 1 decrypts to text padded to a whole block, so it is trimmed before the
        // comparison.
        assertEquals("%B4761739001010010^JANE DOE^2512201?", new String(des.doFinal(HexFormat.of().parseHex(swiped.substring(82, swiped.length() - 1)))).trim());
        handler.stop();
        reader.detach();
    }
}
