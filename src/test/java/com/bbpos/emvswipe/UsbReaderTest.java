/*
 * Drives the EmvSwipeController singleton under Robolectric against a FramedCardReader plugged in
 * through the UsbReaderPort shadow. Each step sends a request and then blocks on a Callbacks
 * listener until the matching callback arrives, then reads that callback's arguments. Each test
 * declares USB host support, sets the reader's settings and card, and deletes any leftover
 * controller so the listener it keeps is this test's. The order matters: startUsb must report
 * onUsbConnected before any command is sent, and each test ends with stopUsb,
 * deleteEmvSwipeController and detaching the reader.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.bbpos.Callbacks;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;
import com.bbpos.stubs.FramedCardReader;
import com.bbpos.stubs.UsbReaderPort;

import java.util.Arrays;
import java.util.Hashtable;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The EmvSwipe engine over USB: the facade opens the reader's bulk endpoints and runs its jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderPort.class)
public class UsbReaderTest {
    @Test
    public void usbReaderConnectsAnswersAndDisconnects() throws Exception {
        // USB host support is declared on the shadow package manager before the controller looks
        // for the reader.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Hashtable<String, String> settings = new Hashtable<String, String>();
        // Reader settings are keyed by tag: D3 comes back as productId, and D7 holds the ASCII
        // bytes reported as firmwareVersion.
        settings.put("D3", "5538");
        settings.put("D7", "342E30"); // 4.0
        FramedCardReader reader = new FramedCardReader(settings);
        reader.present(new FramedCardReader.Card("4761739001010010", "2512", "JANE DOE", "INSERT", null));
        UsbReaderPort.plug(RuntimeEnvironment.getApplication(), 5538, 257, reader);
        Callbacks calls = new Callbacks();
        // the engine is one per process and keeps its first listener: a new one for this test
        EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), calls.listener(EmvSwipeControllerListener.class)).deleteEmvSwipeController();
        // This second getInstance builds a fresh controller that holds this test's listener.
        EmvSwipeController controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(),
                calls.listener(EmvSwipeControllerListener.class));
        // startUsb returns at once; commands are sent only after onUsbConnected arrives.
        controller.startUsb();
        calls.await("onUsbConnected");
        controller.getDeviceInfo();
        // await returns the callback's arguments as an array; the device info table is the first.
        Hashtable info = (Hashtable) calls.await("onReturnDeviceInfo")[0];
        assertEquals("5538", info.get("productId"));
        assertEquals("4.0", info.get("firmwareVersion"));
        // The card was presented as INSERT, so the result is ICC and tag 5A carries its PAN.
        controller.checkCard();
        Object[] result = calls.await("onReturnCheckCardResult");
        assertEquals(CheckCardResult.ICC, result[0]);
        assertEquals("4761739001010010", ((Hashtable) result[1]).get("5A"));
        // The key is registered under "01", the value getCAPKDetail asks for, and the returned
        // CAPK carries index 92.
        reader.capk("01", "A000000003", "92");
        controller.getCAPKDetail("01");
        assertEquals("92", ((CAPK) calls.await("onReturnCAPKDetail")[0]).index);
        // Stopping and starting again shows that a stopped USB session lets a new one connect.
        controller.stopUsb();
        calls.await("onUsbDisconnected");
        controller.startUsb(); // the engine's mode is free again
        calls.await("onUsbConnected");
        controller.stopUsb();
        calls.await("onUsbDisconnected");
        // Deleting the controller and detaching the reader leaves nothing behind for the next
        // test.
        controller.deleteEmvSwipeController();
        reader.detach();
    }

    /** Over USB: EMV sales approved and declined online, data encryption, the card's balance and logs, reset. */
    @Test
    public void usbSaleEncryptionCardLogsAndReset() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Hashtable<String, String> settings = new Hashtable<String, String>();
        settings.put("D3", "5538");
        // DATA_KEY is the 16-byte key the reader encrypts with; the test decrypts with it below.
        settings.put("DATA_KEY", "0123456789ABCDEFFEDCBA9876543210");
        settings.put("DF826E", "3132333435"); // serial number 12345
        FramedCardReader reader = new FramedCardReader(settings);
        // With two applications on the card, the kernel asks the host to pick one and lists them
        // by name.
        FramedCardReader.Card card = new FramedCardReader.Card("4761739001010010", "2512", "JANE DOE", "INSERT", null)
                .application("A0000000031010", "VISA CREDIT").application("A0000000032010", "VISA DEBIT");
        // The balance and the two logs are returned as the card holds them and are compared as
        // they are.
        card.balance = "9F5D0600000001234F";
        card.loadLog.add("0000000050002501310978");
        card.transactionLog.add("00000000120025020109780001");
        card.transactionLog.add("00000000030025020209780002");
        reader.present(card);
        UsbReaderPort.plug(RuntimeEnvironment.getApplication(), 5538, 257, reader);
        Callbacks calls = new Callbacks();
        EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), calls.listener(EmvSwipeControllerListener.class)).deleteEmvSwipeController();
        EmvSwipeController controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(),
                calls.listener(EmvSwipeControllerListener.class, ExtendedListener.class));
        controller.startUsb();
        calls.await("onUsbConnected");
        // amounts in the currency's own minor units: JPY has none, EUR two
        for (String[] sale : new String[][] {{"8A023030", "700", "392", "000000000700"}, {"8A023035", "12.34", "978", "000000001234"}}) {
            String answer = sale[0];
            controller.startEmv(EmvOption.START);
            calls.await("onRequestSetAmount");
            controller.setAmount(sale[1], "0", sale[2], TransactionType.GOODS);
            assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), calls.await("onRequestSelectApplication")[0]);
            controller.selectApplication(1);
            calls.await("onRequestTerminalTime");
            controller.sendTerminalTime("250131235959");
            String online = (String) calls.await("onRequestOnlineProcess")[0];
            // decodeTlv keys are lower case, and the first six digits of the terminal time come
            // back as tag 9A.
            assertEquals("250131", EmvSwipeController.decodeTlv(online).get("9a"));
            assertEquals(sale[3], EmvSwipeController.decodeTlv(online).get("9f02"));
            controller.sendOnlineProcessResult(answer);
            calls.await("onRequestFinalConfirm");
            controller.sendFinalConfirmResult(true);
            // The row whose 8A value ends in 3030 expects APPROVED; the other row expects
            // DECLINED.
            assertEquals(answer.endsWith("3030") ? TransactionResult.APPROVED : TransactionResult.DECLINED, calls.await("onReturnTransactionResult")[0]);
        }

        // Eight bytes are one DESede block, so ECB without padding decrypts C2 back to exactly
        // these bytes.
        controller.encryptData("0011223344556677");
        Hashtable encrypted = (Hashtable) calls.await("onReturnEncryptDataResult")[1];
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Arrays.copyOf(HexUtil.hexToBytes(settings.get("DATA_KEY")), 24), "DESede"));
        assertEquals("0011223344556677", HexUtil.toHexString(cipher.doFinal(HexUtil.hexToBytes((String) encrypted.get("C2")))).toUpperCase());

        // The empty tables pass no options to the balance and log requests.
        controller.getEmvCardBalance(new Hashtable<String, Object>());
        assertEquals(card.balance, calls.await("onReturnEmvCardBalance")[1]);
        controller.getEmvLoadLog(new Hashtable<String, Object>());
        assertEquals(card.loadLog, Arrays.asList((String[]) calls.await("onReturnEmvLoadLog")[0]));
        controller.getEmvTransactionLog(new Hashtable<String, Object>());
        assertEquals(card.transactionLog, Arrays.asList((String[]) calls.await("onReturnEmvTransactionLog")[0]));

        // The injected key must land in the reader's TERMINAL_KEY setting; the test waits for
        // onReturnData first so the write has happened.
        controller.injectTerminalKey("00112233445566778899AABBCCDDEEFF");
        calls.await("onReturnData"); // the key injection result
        assertEquals("00112233445566778899AABBCCDDEEFF", reader.setting("TERMINAL_KEY"));
        // readSerial answers through onReturnDeviceInfo, and the DF826E setting's ASCII bytes
        // become serialNumber 12345.
        controller.readSerial();
        assertEquals("12345", ((Hashtable) calls.await("onReturnDeviceInfo")[0]).get("serialNumber"));

        // reset greets the reader again at once
        controller.resetEmvSwipeController();
        // Polls up to 2000 times at 10 ms, about 20 s, for the reader to hear a frame starting
        // 5080, which reset sends without any further request.
        for (int i = 0; i < 2000 && !reader.heard().startsWith("5080"); i++) {
            Thread.sleep(10);
        }
        assertTrue(reader.heard().startsWith("5080"));
        controller.stopUsb();
        calls.await("onUsbDisconnected");
        controller.deleteEmvSwipeController();
        reader.detach();
    }
}
