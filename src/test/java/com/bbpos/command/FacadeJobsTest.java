/*
 * Runs whole jobs of the controller against FramedCardReader, a simulated reader answering the
 * framed protocol over two byte pipes, and checks the listener callbacks collected by Callbacks.
 * connect builds the reader from a table of tag values, wires its pipes crosswise with the
 * controller's and waits for onSerialConnected. disconnect detaches the reader before stopping the
 * link. Each test presents cards to the reader, calls controller methods and awaits the named
 * callbacks in turn.
 */
package com.bbpos.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bbpos.Callbacks;
import com.bbpos.command.BBDeviceController.CardCheckResult;
import com.bbpos.command.BBDeviceController.CardInputMode;
import com.bbpos.command.BBDeviceController.ConnectionType;
import com.bbpos.command.BBDeviceController.TransactionResult;
import com.bbpos.stubs.BytePipe;
import com.bbpos.stubs.FramedCardReader;
import com.bbpos.stubs.FramedCardReader.Card;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The facade's jobs on serial streams, run through the stand-in reader of the framed protocol. */
@RunWith(RobolectricTestRunner.class)
public class FacadeJobsTest {
    private final Callbacks calls = new Callbacks();
    private BBDeviceController controller;
    private FramedCardReader reader;

    @Before
    public void connect() throws Exception {
        // Static state shared with other test classes, so disconnect resets it.
        CommLink.slowLink = true;
        Hashtable<String, String> settings = new Hashtable<String, String>();
        // These are the tag values the reader answers with: D3 becomes productId, D7 the firmware
        // version, DF826E the serial number, and C0 the value returned as C0 with encrypted PIN
        // data.
        settings.put("D3", "1234");
        settings.put("D7", "312E322E33");                 // 1.2.3
        settings.put("DF826E", "534E30303031");           // SN0001
        settings.put("C0", "FFFF9876543210E00001");
        settings.put("9F1A", "0840");
        settings.put("DF3A", "20");                        // 32-byte packets: messages go in chunks
        settings.put("DATA_KEY", "0123456789ABCDEFFEDCBA9876543210");
        // Adds a key record with location 01, RID A000000003 and index 92, which
        // capksIccApduAndRawData reads back through the list and location queries.
        reader = new FramedCardReader(settings).capk("01", "A000000003", "92");
        controller = new BBDeviceController(RuntimeEnvironment.getApplication(), calls.listener(BBDeviceController.ReaderHandler.class));
        BytePipe toHost = new BytePipe();
        BytePipe toReader = new BytePipe();
        // The reader reads toReader and writes toHost, while the controller reads toHost and
        // writes toReader.
        reader.attach(toReader.in, toHost.out);
        controller.connectSerialStreams(toHost.in, toReader.out);
        // Tests start only after the controller reports the link open.
        calls.await("onSerialConnected");
    }

    @After
    public void disconnect() {
        CommLink.slowLink = false;
        reader.detach();
        controller.stopSerial();
        controller.release();
    }

    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    @Test
    public void linkOpensAnswersDeviceInfoAndKsnAndCloses() throws Exception {
        assertEquals(ConnectionType.SERIAL, controller.getCurrentMode());
        assertTrue(controller.isConnectionAlive());
        // stopScan sends the device info request, and stopKeyEntry below sends the KSN request.
        controller.stopScan();
        Hashtable info = (Hashtable) calls.await("onReturnDeviceInfo")[0];
        assertEquals("1234", info.get("productId"));
        assertEquals("1.2.3", info.get("firmwareVersion"));
        assertEquals("SN0001", info.get("serialNumber"));
        controller.stopKeyEntry();
        assertEquals(null, ((Hashtable) calls.await("onReturnKsn")[0]).get("C0")); // only the asked tags come back
        // After stopSerial the mode is NONE, and a new request ends in onError instead of reaching
        // the reader.
        controller.stopSerial();
        calls.await("onSerialDisconnected");
        assertEquals(ConnectionType.NONE, controller.getCurrentMode());
        assertFalse(controller.isConnectionAlive());
        controller.stopScan();
        calls.await("onError"); // no link any more
    }

    @Test
    public void bluetoothLinkOpensAndAnswers() throws Exception {
        // The serial link is closed and the reader is moved onto an RFCOMM socket from the default
        // adapter. The controller then connects through that same socket.
        controller.stopSerial();
        calls.await("onSerialDisconnected");
        reader.detach();
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(java.util.UUID.randomUUID());
        reader.attach(socket);
        controller.connectBluetoothDevice(device, socket);
        // The Bluetooth connection reports onBtv2Connected and mode BLUETOOTH_2, and the device
        // info job then works as it does over serial.
        calls.await("onBtv2Connected");
        assertEquals(ConnectionType.BLUETOOTH_2, controller.getCurrentMode());
        controller.stopScan();
        assertEquals("1234", ((Hashtable) calls.await("onReturnDeviceInfo")[0]).get("productId"));
    }

    @Test
    public void cardIsSwipedInsertedTappedOrTheCheckCancelled() throws Exception {
        // ways, results and CardInputMode.values() are read by the same index. The enum's first
        // three constants must therefore be the swipe, insert and tap modes, in that order.
        String[] ways = {"SWIPE", "INSERT", "TAP"};
        CardCheckResult[] results = {CardCheckResult.MCR, CardCheckResult.ICC, CardCheckResult.TAP_CARD_DETECTED};
        for (int i = 0; i < ways.length; i++) {
            reader.present(new Card("4761739001010010", "2512", "JANE DOE", ways[i], null));
            // The card is presented before checkCard. 5F20 comes back as hex of the name's bytes,
            // which is why it is decoded before comparing with JANE DOE.
            controller.checkCard(table("checkCardMode", CardInputMode.values()[i], "checkCardTimeout", 30));
            Object[] result = calls.await("onReturnCheckCardResult");
            assertEquals(results[i], result[0]);
            assertEquals("4761739001010010", ((Hashtable) result[1]).get("5A"));
            assertEquals("JANE DOE", new String(ByteUtil.hexToBytes((String) ((Hashtable) result[1]).get("5F20"))));
        }
        // a swiped card does not answer an insert-only check: it waits, and is cancelled
        reader.present(new Card("4761739001010010", "2512", "JANE DOE", "SWIPE", null));
        // heard() changes once the reader receives something. Waiting on it makes sure the
        // insert-only check has reached the reader before the cancel goes out, and the wait gives
        // up after 500 rounds of 10 ms.
        String before = reader.heard();
        controller.checkCard(table("checkCardMode", CardInputMode.INSERT));
        for (int i = 0; i < 500 && reader.heard().equals(before); i++) {
            Thread.sleep(10); // the check and the cancel run on threads of their own: cancel once the check is in
        }
        // abortTransaction cancels the pending check, which is answered with
        // onReturnCancelCheckCardResult TRUE.
        controller.abortTransaction();
        assertEquals(Boolean.TRUE, calls.await("onReturnCancelCheckCardResult")[0]);
    }

    @Test
    public void emvTransactionRunsThroughAmountApplicationTimePinOnlineAndConfirm() throws Exception {
        // Two applications make the reader ask for a selection, and the card accepts only PIN
        // 1234.
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", "1234")
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "PLATINUM 10"));
        controller.startEmvWithOption(table("emvOption", BBDeviceController.EmvOptionEnum.START));
        calls.await("onRequestSetAmount");
        // The amount answers onRequestSetAmount, and true means it was taken.
        assertTrue(controller.startTransactionWithResult(table("amount", "12.50", "currencyCode", "840",
                "transactionType", BBDeviceController.TransactionKind.GOODS)));
        assertEquals(Arrays.asList("MASTERCARD", "PLATINUM 10"), calls.await("onRequestSelectApplication")[0]);
        // setTimeout(1) picks the application at index 1, PLATINUM 10, which is why 4F below is
        // A0000000043060.
        controller.setTimeout(1);
        calls.await("onRequestTerminalTime");
        // sendStringAsync answers the terminal time request, and its first six digits, 260115,
        // become 9A in the online data.
        controller.sendStringAsync("260115103000");
        calls.await("onRequestPinEntry");
        // The wrong PIN brings the INCORRECT_PIN display text and then a second PIN request.
        controller.startStringCommand("9999");
        assertEquals(BBDeviceController.DisplayMessage.INCORRECT_PIN, calls.await("onRequestDisplayText")[0]);
        calls.await("onRequestPinEntry");
        controller.startStringCommand("1234");
        // The online request's TLV string is flattened with parseTagString, and 9F02 holds 12.50
        // as twelve digits.
        Hashtable online = BBDeviceController.parseTagString((String) calls.await("onRequestOnlineProcess")[0]);
        assertEquals("000000001250", online.get("9F02"));
        assertEquals("260115", online.get("9A"));
        assertEquals("A0000000043060", online.get("4F"));
        assertEquals("041207CFF76FEFBC", online.get("99")); // ISO-0 block of PIN 1234 and the PAN
        // sendStringToDevice sends the online result as TLV, tag 8A with two bytes. The reader
        // then asks for final confirmation, which setLedEnabled(true) gives.
        controller.sendStringToDevice("8A023030");
        calls.await("onRequestFinalConfirm");
        controller.setLedEnabled(true);
        assertEquals(TransactionResult.APPROVED, calls.await("onReturnTransactionResult")[0]);
        controller.setBeepEnabled(true); // verify ID
        // The answer to the verify ID request comes through onCommandCompleted as FALSE.
        assertEquals(Boolean.FALSE, calls.await("onCommandCompleted")[0]);
        // stopSleep asks for the list of stored EMV reports, and startTextCommand then asks for
        // report 01, which starts with DF520100 and the transaction's 9F02 amount.
        controller.stopSleep();
        assertEquals("01", ((Hashtable) calls.await("onReturnEmvReportList")[0]).get("DF5B"));
        controller.startTextCommand("01");
        assertTrue(((String) calls.await("onReturnEmvReport")[0]).startsWith("DF520100" + "9F0206000000001250"));
    }

    @Test
    public void transactionIsCancelledAtTheAmountOrTheApplicationAndNeedsAChip() throws Exception {
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null)
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "MAESTRO"));
        controller.startEmvWithOption(table("emvOption", BBDeviceController.EmvOptionEnum.START));
        calls.await("onRequestSetAmount");
        controller.startFirmwareUpdate(); // cancel set amount
        assertEquals(TransactionResult.CANCEL, calls.await("onReturnTransactionResult")[0]);
        // an amount given before the start goes with it
        controller.startTransactionWithResult(table("amount", "5.00", "currencyCode", "840"));
        // With the amount already given, no onRequestSetAmount is awaited, and the job goes
        // straight on to application selection.
        controller.startEmvWithOption(table("emvOption", BBDeviceController.EmvOptionEnum.START));
        calls.await("onRequestSelectApplication");
        controller.stopCommand(); // cancel select application
        assertEquals(TransactionResult.CANCEL, calls.await("onReturnTransactionResult")[0]);
        // A swipe-only card makes the EMV start end at once with NOT_ICC.
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "SWIPE", null));
        controller.startEmvWithOption(table("emvOption", BBDeviceController.EmvOptionEnum.START));
        assertEquals(TransactionResult.NOT_ICC, calls.await("onReturnTransactionResult")[0]);
    }

    @Test
    public void pinDataCardDataAndTerminalSettingsComeFromTheReader() throws Exception {
        // The PIN block in 99 equals the one in the EMV test for the same PIN and PAN, and C0 is
        // the value set for C0 in connect.
        controller.startPinEntryTable(table("pin", "1234", "pan", "5413330089010434"));
        Hashtable pin = (Hashtable) calls.await("onReturnEncryptPinResult")[0];
        assertEquals("041207CFF76FEFBC", pin.get("99"));
        assertEquals("FFFF9876543210E00001", pin.get("C0"));
        // cancelPinEntryCommand ends in onReturnPinEntryResult with CANCEL.
        controller.cancelPinEntryCommand();
        assertEquals(BBDeviceController.PinEntryResult.CANCEL, calls.await("onReturnPinEntryResult")[0]);
        // Eight data bytes give a C2 of 16 hex characters in the second callback argument, while a
        // table without data gives INPUT_INVALID.
        controller.sendDataTable(table("data", "0011223344556677"));
        assertEquals(16, ((String) ((Hashtable) calls.await("onReturnEncryptDataResult")[1]).get("C2")).length());
        controller.sendDataTable(table());
        assertEquals(BBDeviceController.ErrorCode.INPUT_INVALID, calls.await("onError")[0]);
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null));
        controller.cancelPinEntry(); // EMV card data
        // The card data string in the second argument contains the PAN as tag 5A with length 08.
        assertTrue(((String) calls.await("onReturnEmvCardData")[1]).contains("5A085413330089010434"));
        controller.powerOn(); // EMV card number
        assertEquals("5413330089010434", calls.await("onReturnEmvCardNumber")[0]);
        // The setting is read, updated and read again, and the second read shows 0826, so the
        // reader keeps the update. Asking for two tags at once is refused, with Multiple Tags as
        // the second onError argument.
        controller.setDeviceName("9F1A"); // read terminal setting
        assertEquals("9F1A020840", calls.await("onReturnReadTerminalSettingResult")[1]);
        controller.sendCommandText("9F1A020826"); // update terminal setting
        assertEquals(BBDeviceController.TerminalSettingResult.SUCCESS, calls.await("onReturnUpdateTerminalSettingResult")[0]);
        controller.setDeviceName("9F1A");
        assertEquals("9F1A020826", calls.await("onReturnReadTerminalSettingResult")[1]);
        controller.setDeviceName("9F1A5F2A");
        assertEquals("Multiple Tags", calls.await("onError")[1]);
    }

    @Test
    public void capksIccApduAndRawData() throws Exception {
        // startSleep asks for the key list, and startPinTable with a RID and an index asks for
        // that key's location.
        controller.startSleep();
        List capks = (List) calls.await("onReturnCapkList")[0];
        assertEquals("A000000003", ((CapkRecord) capks.get(0)).rid);
        controller.startPinTable(table("rid", "A000000003", "index", "92"));
        assertEquals("01", calls.await("onReturnCapkLocation")[0]);
        // Without a presented card, ICC power on fails with CMD_NOT_AVAILABLE.
        controller.startKeyEntry(); // ICC power on without a card
        assertEquals(BBDeviceController.ErrorCode.CMD_NOT_AVAILABLE, calls.await("onError")[0]);
        Card card = new Card("4761739001010010", "2512", "JANE DOE", "INSERT", null).application("A0000000031010", "VISA");
        // The ATR set on the card comes back as DF54 of the power-on result.
        card.atr = "3B021450";
        reader.present(card);
        controller.startKeyEntry();
        assertEquals("3B021450", ((Hashtable) calls.await("onReturnPowerOnIccResult")[1]).get("DF54")); // the card's own ATR
        // Selecting the card's own AID answers with data ending in status 9000, and an unknown AID
        // answers with 6A82 alone.
        controller.startStringReceive("00A4040007A0000000031010");
        assertTrue(((String) ((Hashtable) calls.await("onReturnApduResult")[1]).get("DF54")).endsWith("9000"));
        controller.startStringReceive("00A4040007A0000000999999");
        assertEquals("6A82", ((Hashtable) calls.await("onReturnApduResult")[1]).get("DF54"));
        controller.sendTextCommand("0102"); // raw data: the reader's answer
        assertEquals("0102", ((Hashtable) calls.await("onReturnTlvData")[0]).get("DF54"));
        // resetDevice powers the card off and completes with onCommandCompleted.
        controller.resetDevice(); // ICC power off
        calls.await("onCommandCompleted");
        // A request after release must throw IllegalStateException. The catch builds a fresh
        // controller so that disconnect has one to stop and release. If nothing throws, fail
        // raises an AssertionError, which this catch does not take.
        try {
            controller.release();
            controller.stopScan();
            fail("a released controller takes no request");
        } catch (IllegalStateException expected) {
            controller = new BBDeviceController(RuntimeEnvironment.getApplication(), calls.listener(BBDeviceController.ReaderHandler.class));
        }
    }

    @Test
    public void cancelAnsweredWhileARawDataCommandFollowsAtOnce() throws Exception {
        // Five rounds of a cancel followed at once by a raw data command, and each round needs
        // both answers: the cancel result and the raw data echo.
        for (int i = 0; i < 5; i++) {
            controller.cancelPinEntryCommand();
            controller.sendTextCommand("0102");
            assertEquals(BBDeviceController.PinEntryResult.CANCEL, calls.await("onReturnPinEntryResult")[0]);
            assertEquals("0102", ((Hashtable) calls.await("onReturnTlvData")[0]).get("DF54"));
            controller.abortTransaction(); // cancel check card
            controller.sendTextCommand("0304");
            assertEquals(Boolean.TRUE, calls.await("onReturnCancelCheckCardResult")[0]);
            assertEquals("0304", ((Hashtable) calls.await("onReturnTlvData")[0]).get("DF54"));
        }
        controller.stopScan(); // the link goes on answering
        assertEquals("1234", ((Hashtable) calls.await("onReturnDeviceInfo")[0]).get("productId"));
    }

    @Test
    public void tlvHelpersParseAndBuild() {
        // E1 is constructed with length 04, and the 9F1A inside it is returned at the top level
        // alongside 5A.
        Hashtable parsed = BBDeviceController.parseTagString("5A084761730000000119" + "E1049F1A0108");
        assertEquals("4761730000000119", parsed.get("5A"));
        assertEquals("08", parsed.get("9F1A")); // inside the constructed E1
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001250");
        tags.put("5F2A", "0840");
        tags.put("xx", "00");
        // The built string has 5F2A before 9F02 whatever order the Hashtable yields, and the key
        // xx is left out.
        assertEquals("5F2A020840" + "9F0206000000001250", BBDeviceController.buildSignatureString(tags));
    }
}
