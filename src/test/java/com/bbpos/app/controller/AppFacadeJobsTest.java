package com.bbpos.app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bbpos.Callbacks;
import com.bbpos.app.controller.BBDeviceController.CardEvent;
import com.bbpos.app.controller.BBDeviceController.CheckCardMode;
import com.bbpos.app.controller.BBDeviceController.ControllerListener;
import com.bbpos.app.controller.BBDeviceController.CurrencyCharacter;
import com.bbpos.app.controller.BBDeviceController.DeviceMode;
import com.bbpos.app.controller.BBDeviceController.EmvOption;
import com.bbpos.app.controller.BBDeviceController.ErrorCode;
import com.bbpos.app.controller.BBDeviceController.KeyEvent;
import com.bbpos.app.controller.BBDeviceController.ReaderEvent;
import com.bbpos.app.controller.BBDeviceController.SecurityEvent;
import com.bbpos.app.controller.BBDeviceController.TransactionEvent;
import com.bbpos.app.controller.BBDeviceController.TransactionType;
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
import org.robolectric.shadows.ShadowLooper;

/** The app.controller facade's jobs on a serial link, run through the newer-protocol stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class AppFacadeJobsTest {
    private final Callbacks calls = new Callbacks();
    private BBDeviceController controller;
    private FramedCardReader reader;

    static Hashtable<String, String> settings() {
        Hashtable<String, String> settings = new Hashtable<String, String>();
        // D3, D7 and DF826E come back from getDeviceInfo as productId, firmwareVersion and
        // serialNumber.
        settings.put("D3", "5750");
        settings.put("D7", "332E322E31");              // 3.2.1
        settings.put("DF826E", "57503030303432");      // WP00042
        // Comes back as the KSN of the PIN entry result and as the answer to sendDataString("").
        settings.put("C0", "FFFF9876543210E00001");
        settings.put("DF3A", "20");                    // 32-byte packets: answers go in chunks
        settings.put("DATA_KEY", "0123456789ABCDEFFEDCBA9876543210");
        return settings;
    }

    /**
     * Pairs alternate key and value. An odd count or a non-String key throws, and Hashtable
     * rejects null values.
     */
    static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    @Before
    public void connect() throws Exception {
        reader = new FramedCardReader(settings());
        controller = new BBDeviceController(RuntimeEnvironment.getApplication(), calls.listener(ControllerListener.class));
        // The pipes cross: the reader reads what the controller writes, and the controller reads
        // what the reader writes.
        BytePipe toHost = new BytePipe();
        BytePipe toReader = new BytePipe();
        reader.attach(toReader.in, toHost.out);
        controller.startSerial(toHost.in, toReader.out); // as the serial port driver opens it
        // Every test starts on an open link.
        calls.awaitCall("onSerialConnected");
    }

    @After
    public void disconnect() {
        reader.detach();
        controller.stopSerialMode();
        controller.releaseResources();
    }

    private void readerHears(String code) throws InterruptedException {
        readerHears(reader, code);
    }

    /**
     * Polls up to 500 × 10 ms, about 5 s, running the main looper, then asserts.
     */
    static void readerHears(FramedCardReader reader, String code) throws InterruptedException {
        for (int i = 0; i < 500 && !reader.heard().startsWith(code); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(reader.heard().startsWith(code));
    }

    @Test
    public void deviceInfoCardCheckAndItsCancelThenTheSerialLinkCloses() throws Exception {
        // startSerial alone puts the controller in serial mode.
        assertEquals(DeviceMode.SERIAL, controller.getCurrentMode());
        controller.getDeviceInfo();
        Hashtable info = (Hashtable) calls.awaitCall("onReturnDeviceInfo", Hashtable.class)[0];
        assertEquals("5750", info.get("productId"));
        assertEquals("3.2.1", info.get("firmwareVersion"));
        assertEquals("WP00042", info.get("serialNumber"));
        // Presented before the request, so the reader answers with this card.
        reader.present(new Card("4761739001010010", "2512", "JANE DOE", "SWIPE", null));
        controller.startCheckCard(table("checkCardMode", CheckCardMode.SWIPE));
        Object[] card = calls.awaitCall("onReturnCheckCardResult", CardEvent.class, Hashtable.class);
        assertEquals(CardEvent.MCR, card[0]);
        assertEquals("4761739001010010", ((Hashtable) card[1]).get("maskedPAN"));
        assertEquals("JANE DOE", ((Hashtable) card[1]).get("cardholderName"));
        controller.startCheckCard(table("checkCardMode", CheckCardMode.INSERT)); // a swiped card: it waits
        // The cancel is sent only after the reader has heard the request, so it meets a running
        // check.
        readerHears("2002");
        controller.cancelCheckCard();
        assertEquals(Boolean.TRUE, calls.awaitCall("onReturnCancelCheckCardResult", Boolean.class)[0]);
        controller.stopSerialMode();
        assertEquals(DeviceMode.NONE, controller.getCurrentMode());
        // Once serial mode has stopped, any request fails with onError.
        controller.getDeviceInfo();
        assertEquals(ErrorCode.COMM_LINK_UNINITIALIZED, calls.awaitCall("onError", ErrorCode.class)[0]);
    }

    @Test
    public void emvTransactionAnswersTheReadersRequests() throws Exception {
        // Two applications, in this order; selectApplication(1) below picks the second.
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", "1234")
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "PLATINUM 10"));
        controller.startEmv(table("emvOption", EmvOption.START));
        calls.awaitCall("onRequestSetAmount"); // set amount
        assertTrue(controller.setAmount(table("amount", "12.50", "currencyCode", "840", "transactionType", TransactionType.GOODS)));
        assertEquals(Arrays.asList("MASTERCARD", "PLATINUM 10"), calls.awaitCall("onRequestSelectApplication", List.class)[0]);
        controller.selectApplication(1);
        calls.awaitCall("onRequestTerminalTime"); // terminal time
        // The keys are queued before the reader asks for the PIN.
        reader.keyIn("1234"); // the cardholder's PIN on the pad
        controller.sendTerminalTime("260115103000");
        assertEquals(ReaderEvent.KEYPAD, calls.awaitCall("onRequestPinEntry", ReaderEvent.class)[0]);
        Hashtable online = BBDeviceController.parseTable((String) calls.awaitCall("onRequestOnlineProcess", String.class)[0]);
        // 12.50 becomes 12 digits of minor units, zero padded: 000000001250.
        assertEquals("000000001250", online.get("9F02"));
        // The terminal time is split six and six between 9A and 9F21.
        assertEquals("260115 103000", online.get("9A") + " " + online.get("9F21")); // the terminal time sent
        // Index 1 is the second application given to the card.
        assertEquals("A0000000043060", online.get("4F"));
        // This is the same value as in the PIN entry test: the same card, PIN 1234 and settings.
        assertEquals("041207CFF76FEFBC", online.get("99"));
        controller.sendOnlineProcessResult("8A023030");
        calls.awaitCall("onRequestFinalConfirm"); // final confirm
        controller.sendFinalConfirmResult(true);
        assertEquals(TransactionEvent.APPROVED, calls.awaitCall("onReturnTransactionResult", TransactionEvent.class)[0]);
        controller.sendVerifyIDResult(true);
        readerHears("300C000003DE0100"); // DE 00: verified
    }

    @Test
    public void transactionIsCancelledAtTheAmountOrTheApplication() throws Exception {
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null)
                .application("A0000000041010", "MASTERCARD").application("A0000000043060", "MAESTRO"));
        controller.startEmv(table("emvOption", EmvOption.START));
        calls.awaitCall("onRequestSetAmount");
        // A cancelled amount ends the transaction with CANCEL.
        controller.cancelSetAmount();
        assertEquals(TransactionEvent.CANCEL, calls.awaitCall("onReturnTransactionResult", TransactionEvent.class)[0]);
        assertTrue(controller.setAmount(table("amount", "5.00", "currencyCode", "840"))); // kept for the next start
        // The kept amount is used, so the next request is the application choice, not
        // onRequestSetAmount.
        controller.startEmv(table("emvOption", EmvOption.START));
        calls.awaitCall("onRequestSelectApplication", List.class);
        controller.cancelSelectApplication();
        assertEquals(TransactionEvent.CANCEL, calls.awaitCall("onReturnTransactionResult", TransactionEvent.class)[0]);
    }

    @Test
    public void pinPhoneNumberAndAmountAreEnteredOnThePad() throws Exception {
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null));
        // Queued before the request; this PIN entry uses these keys up.
        reader.keyIn("1234");
        controller.startPinEntry(table("pinEntryTimeout", 30));
        Object[] pin = calls.awaitCall("onReturnPinEntryResult", KeyEvent.class, Hashtable.class);
        assertEquals(KeyEvent.ENTERED, pin[0]);
        assertEquals("041207CFF76FEFBC", ((Hashtable) pin[1]).get("99"));
        assertEquals("FFFF9876543210E00001", ((Hashtable) pin[1]).get("ksn"));
        // No pinEntryTimeout is given and no key is queued, so the entry ends with TIMEOUT.
        controller.startPinEntry(table()); // nothing typed
        assertEquals(KeyEvent.TIMEOUT, calls.awaitCall("onReturnPinEntryResult", KeyEvent.class, Hashtable.class)[0]);
        reader.keyIn("0123456789");
        controller.startGetPhoneNumber();
        Object[] phone = calls.awaitCall("onReturnPhoneNumber", SecurityEvent.class, String.class);
        assertEquals(SecurityEvent.ENTERED, phone[0]);
        assertEquals("0123456789", phone[1]);
        reader.keyIn("1999");
        controller.enableInputAmount(table("currencyCharacters", new CurrencyCharacter[] {CurrencyCharacter.DOLLAR}));
        assertEquals(Boolean.TRUE, calls.awaitCall("onReturnEnableInputAmountResult", Boolean.class)[0]);
        Hashtable amount = (Hashtable) calls.awaitCall("onReturnAmount", Hashtable.class)[0];
        // 1999 typed becomes 12 digits: 000000001999, with currency code 0840.
        assertEquals("000000001999", amount.get("amount"));
        assertEquals("0840", amount.get("currencyCode"));
        controller.disableInputAmount();
        assertEquals(Boolean.TRUE, calls.awaitCall("onReturnDisableInputAmountResult", Boolean.class)[0]);
    }

    @Test
    public void dataIsEncryptedCardDataReadAndSettingsUpdated() throws Exception {
        controller.encryptData(table("data", "0011223344556677"));
        Hashtable encrypted = (Hashtable) calls.awaitCall("onReturnEncryptDataResult", Boolean.class, Hashtable.class)[1];
        // 16 hex characters, the same length as the 8-byte input.
        assertEquals(16, ((String) encrypted.get("encTrack1")).length()); // C2, named as in card data
        controller.encryptData(table("data", "not hex"));
        // Input that is not hex is refused through onError, not through the result callback.
        assertEquals(ErrorCode.INPUT_INVALID, calls.awaitCall("onError", ErrorCode.class)[0]);
        reader.present(new Card("5413330089010434", "2712", "JOHN DOE", "INSERT", null));
        controller.getEmvCardData();
        // The card number appears under tag 5A with length 08: 16 digits packed into 8 bytes.
        assertTrue(((String) calls.awaitCall("onReturnEmvCardDataResult", Boolean.class, String.class)[1]).contains("5A085413330089010434"));
        controller.getEmvCardNumber();
        assertEquals("5413330089010434", calls.awaitCall("onReturnEmvCardNumber", String.class)[0]);
        controller.updateDeviceSettings(table("DF5E", "312E31")); // terminal setting version 1.1
        assertEquals("1.1", ((Hashtable) calls.awaitCall("c", Boolean.class, Hashtable.class)[1]).get("terminalSettingVersion"));
        controller.getDeviceInfo(); // read back
        assertEquals("1.1", ((Hashtable) calls.awaitCall("onReturnDeviceInfo", Hashtable.class)[0]).get("terminalSettingVersion"));
    }

    @Test
    public void serialNumberKsnApduAndTlvCommand() throws Exception {
        // Answered with the DF826E setting as stored, while getDeviceInfo turns it into
        // serialNumber.
        controller.getSerialNumber();
        assertEquals("57503030303432", calls.awaitCall("d", String.class)[0]);
        // An empty string is answered with the C0 setting.
        controller.sendDataString("");
        assertEquals("FFFF9876543210E00001", calls.awaitCall("d", String.class)[0]);
        reader.present(new Card("4761739001010010", "2512", "JANE DOE", "INSERT", null).application("A0000000031010", "VISA"));
        // A SELECT of the AID given to the presented card. 9000 is the ISO 7816 success status
        // word.
        controller.sendCardCommand("00A4040007A0000000031010");
        assertTrue(((String) calls.awaitCall("onReturnViposExchangeApduResult", String.class)[0]).endsWith("9000"));
        // TLV: tag 9F1A, length 02, value 0826, which the reader stores as its setting.
        controller.sendCommandString("9F1A020826");
        assertEquals("", calls.awaitCall("f", String.class)[0]);
        assertEquals("0826", reader.setting("9F1A"));
    }
}
