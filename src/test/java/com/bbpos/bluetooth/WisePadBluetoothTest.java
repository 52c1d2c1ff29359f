package com.bbpos.bluetooth;

import static org.junit.Assert.assertEquals;

import com.bbpos.Callbacks;
import com.bbpos.stubs.FramedCardReader.Card;
import com.bbpos.stubs.LegacyBtReader;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The legacy WisePad controller over a Bluetooth classic socket, run through the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class WisePadBluetoothTest {
    @Test
    public void connectsReadsInfoAndCardRunsATransactionAndDisconnects() throws Exception {
        Hashtable<String, String> settings = new Hashtable<String, String>();
        settings.put("D3", "0102");
        settings.put("DF826E", "57503031"); // WP01
        settings.put("C0", "FFFF9876543210E00002");
        LegacyBtReader reader = new LegacyBtReader("00:11:22:33:44:55", settings);
        Callbacks calls = new Callbacks();
        WisePadController controller = WisePadController.getInstance(RuntimeEnvironment.getApplication(), calls.listener(ReaderListener.class));
        controller.connectBtV2(reader.device, reader.socket);
        calls.await("onBtV2Connected");
        controller.getDeviceInfo();
        Hashtable info = (Hashtable) calls.await("onDataReceived")[0];
        assertEquals("0102", info.get("productId"));
        assertEquals("WP01", info.get("serialNumber"));
        assertEquals("FFFF9876543210E00002", info.get("pinKsn"));
        controller.checkCard(); // no card yet: it waits, and is cancelled
        for (int i = 0; i < 500 && !(reader.waitingForCard() && WisePadController.connectionManager.pendingMessage == null); i++) {
            Thread.sleep(10); // until the reader's "waiting" status has reached the controller
        }
        controller.cancelCheckCard();
        assertEquals(Boolean.TRUE, calls.await("onReaderStatus")[0]);
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null)
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "MAESTRO"));
        controller.checkCard();
        assertEquals(CardReadResult.ICC, calls.await("onReturnCheckCardResultData")[0]);
        Hashtable<String, Object> start = new Hashtable<String, Object>();
        start.put("emvOption", StartMode.START);
        controller.startEmv(start);
        calls.await("onRequestSetAmount");
        controller.setAmount("12.50", "", "840", TransactionType2.GOODS, null);
        assertEquals(Arrays.asList("MASTERCARD", "MAESTRO"), calls.await("onRequestSelectApplication")[0]);
        controller.selectApplication(1);
        calls.await("onRequestTerminalTime");
        controller.sendTerminalTime("260115103000");
        Hashtable online = WisePadController.decodeTlv((String) calls.await("onRequestOnlineProcess")[0]);
        assertEquals("000000001250", online.get("9F02"));
        assertEquals("A0000000043060", online.get("4F"));
        controller.sendOnlineProcessResult("8A023035");
        calls.await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        assertEquals(TransactionResult.DECLINED, calls.await("onTransactionResult")[0]);
        controller.disconnect();
        calls.await("onBtV2Disconnected");
        assertEquals(ConnectionType.NONE, WisePadController.getCurrentMode());
        reader.detach();
    }
}
