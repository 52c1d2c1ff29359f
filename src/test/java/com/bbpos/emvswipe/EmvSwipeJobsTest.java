/*
 * Runs each EmvSwipeController job over the audio jack against an AudioJackReader and checks the
 * listener callbacks it fires, using Callbacks to wait for a named callback and read its
 * arguments. Setup declares a microphone, swaps the per-process controller for one bound to this
 * test's listener, starts audio and plugs the reader in, so every test begins with the reader seen
 * as plugged. Teardown unplugs the reader and deletes the controller. Tests set the reader's card,
 * NFC support, volume limit or firmware, then issue jobs one at a time, waiting for each answer
 * before the next job. They cover link state, device info, card checks, EMV sales with their
 * prompts, encryption, CAPKs, ICC and NFC APDUs, terminal settings, audio auto-config and
 * controller reset.
 */
package com.bbpos.emvswipe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;

import com.bbpos.Callbacks;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardMode;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.DisplayText;
import com.bbpos.emvswipe.EmvSwipeController.EmvOption;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.emvswipe.EmvSwipeController.Error;
import com.bbpos.emvswipe.EmvSwipeController.NfcDataExchangeStatus;
import com.bbpos.emvswipe.EmvSwipeController.ReferralResult;
import com.bbpos.emvswipe.EmvSwipeController.StartEmvResult;
import com.bbpos.emvswipe.EmvSwipeController.TerminalSettingStatus;
import com.bbpos.emvswipe.EmvSwipeController.TransactionResult;
import com.bbpos.emvswipe.EmvSwipeController.TransactionType;
import com.bbpos.stubs.AudioJackReader;
import com.bbpos.stubs.AudioJackReader.Card;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EmvSwipeController jobs over the audio jack, each answered by the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class EmvSwipeJobsTest {
    /** AID, card number, expiry 2028-12-31. */
    static final String CHIP = "4F07A00000000310105A0847617390010101195F24032812319F34031E0300";
    /**
     * A SELECT command APDU naming the same seven-byte AID that CHIP begins with; the ICC and NFC
     * tests send it and expect the same answer either way.
     */
    static final String SELECT = "00A4040007A0000000031010";

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test method, so each test gets a new reader; tests
     * change its fields (card, nfc, maxVolume, version) before issuing jobs.
     */
    final AudioJackReader reader = new AudioJackReader();
    /**
     * Records listener calls: await(name) returns the arguments of the named callback, which the
     * tests index from 0.
     */
    final Callbacks calls = new Callbacks();
    /**
     * Not final: the reset test deletes this controller and stores a new instance here, so
     * teardown deletes that one instead.
     */
    EmvSwipeController controller;

    @Before
    public void plugIn() throws Exception {
        // The microphone feature is declared before any controller is created, because
        // Robolectric's package manager reports only the features set on its shadow.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        // the engine is one per process and keeps its first listener: a new one for this test
        EmvSwipeController.getInstance(context, calls.listener(EmvSwipeControllerListener.class)).deleteEmvSwipeController();
        // This listener implements ExtendedListener as well, so callbacks from either interface
        // reach calls.
        controller = EmvSwipeController.getInstance(context, calls.listener(EmvSwipeControllerListener.class, ExtendedListener.class));
        // Audio is started before the reader is plugged in, and setup waits for onDevicePlugged so
        // no test issues a job before the link sees the reader.
        controller.startAudio();
        reader.plugIn(context);
        calls.await("onDevicePlugged");
    }

    @After
    public void delete() {
        // Unplug first, then delete; deleting frees the per-process controller, so the next
        // setup's getInstance builds a new one, as the reset test checks.
        reader.unplug(context);
        controller.deleteEmvSwipeController();
    }

    /**
     * Waits for the next onError and returns its first argument, the Error the tests compare
     * against.
     */
    private Object error() throws InterruptedException {
        return calls.await("onError")[0];
    }

    /**
     * Builds job settings from alternating keys and values, so table("amount", "5",
     * "currencyCode", "840") gives {amount=5, currencyCode=840}. Keys must be Strings, and an odd
     * count fails at pairs[i + 1]. Hashtable refuses null values, so tests pass "" for an empty
     * field.
     */
    private static Hashtable<String, Object> table(Object... pairs) {
        Hashtable<String, Object> table = new Hashtable<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            table.put((String) pairs[i], pairs[i + 1]);
        }
        return table;
    }

    @Test
    public void linkOpensFindsTheReaderAndSeesItUnplugged() throws Exception {
        // With audio stopped, the device counts as absent and the controller reports
        // COMM_LINK_UNINITIALIZED.
        controller.stopAudio();
        assertFalse(controller.isDevicePresent());
        assertEquals(Error.COMM_LINK_UNINITIALIZED, error());
        controller.startAudio();
        // A second startAudio while the link is open is refused with
        // INVALID_FUNCTION_IN_CURRENT_MODE, and the link stays up.
        controller.startAudio();
        assertEquals(Error.INVALID_FUNCTION_IN_CURRENT_MODE, error());
        // isDevicePresent answers at once from link state, while isDeviceHere asks the reader and
        // answers later through onDeviceHere.
        assertTrue(controller.isDevicePresent());
        controller.isDeviceHere();
        assertEquals(true, calls.await("onDeviceHere")[0]);
        reader.unplug(context);
        calls.await("onDeviceUnplugged");
        assertFalse(controller.isDevicePresent());
        // With the reader unplugged, a job is answered by onNoDeviceDetected instead of onError.
        controller.getDeviceInfo();
        calls.await("onNoDeviceDetected");
        // plugged in again but deaf to the host: no handshake answer, so not here
        reader.maxVolume = -1;
        reader.plugIn(context);
        calls.await("onDevicePlugged");
        controller.isDeviceHere();
        assertEquals(false, calls.await("onDeviceHere")[0]);
    }

    @Test
    public void deviceInfoAndKsn() throws Exception {
        // With nfc set, the device info reports isSupportedNfc as the string "true", not a
        // Boolean; the ksn and csn values come straight from the reader's fields.
        reader.nfc = true;
        controller.getDeviceInfo();
        Hashtable info = (Hashtable) calls.await("onReturnDeviceInfo")[0];
        assertEquals("7.11c", info.get("firmwareVersion"));
        assertEquals("true", info.get("isSupportedNfc"));
        assertEquals(reader.ksn, info.get("emvKsn"));
        assertEquals(reader.csn, info.get("csn"));
        // getKsn answers in its own table, where the same ksn appears under pinKsn beside uid and
        // csn.
        controller.getKsn();
        Hashtable ksn = (Hashtable) calls.await("onReturnKsn")[0];
        assertEquals(reader.ksn, ksn.get("pinKsn"));
        assertEquals(reader.uid, ksn.get("uid"));
        assertEquals(reader.csn, ksn.get("csn"));
    }

    @Test
    public void checkCardSwipedInsertedAndCancelled() throws Exception {
        // With no settings, the check waits for a swipe or an insert.
        controller.checkCard();
        assertEquals(CheckCardMode.SWIPE_OR_INSERT, calls.await("onWaitingForCard")[0]);
        // In both tracks, the four digits after the card number's separator are the expiry, 2812,
        // and the next three are the service code, 101.
        reader.present(Card.swipe("%B4761739001010119^DOE/JANE^28121010000000000000?", ";4761739001010119=28121010000000000000?"));
        Object[] swiped = calls.await("onReturnCheckCardResult");
        assertEquals(CheckCardResult.MCR, swiped[0]);
        Hashtable tracks = (Hashtable) swiped[1];
        // The masked PAN keeps the first six and last four digits: 4761739001010119 becomes
        // 476173XXXXXX0119.
        assertEquals("476173XXXXXX0119", tracks.get("maskedPAN"));
        assertEquals("2812", tracks.get("expiryDate"));
        assertEquals("101", tracks.get("serviceCode"));
        assertEquals(reader.ksn, tracks.get("ksn"));

        controller.checkCard(table("checkCardMode", CheckCardMode.INSERT));
        assertEquals(Error.INPUT_INVALID, error()); // no timeout given
        reader.present(Card.chip(CHIP));
        // Mode and timeout are accepted as strings as well as an enum; the card is already
        // present, so the answer is ICC.
        controller.checkCard(table("checkCardMode", "INSERT", "checkCardTimeout", "30"));
        assertEquals(CheckCardResult.ICC, calls.await("onReturnCheckCardResult")[0]);
        // This check's waiting prompt is taken here, so the await after the next checkCard is met
        // by that check's own prompt.
        calls.await("onWaitingForCard");

        // No card is presented, so the check keeps waiting until cancelCheckCard ends it with
        // true.
        reader.present(null);
        controller.checkCard();
        calls.await("onWaitingForCard");
        controller.cancelCheckCard();
        assertEquals(true, calls.await("onReturnCancelCheckCardResult")[0]);
    }

    /** A chip sale: terminal time, amount, application, confirmation, PIN, online, result, report. */
    @Test
    public void emvSaleAsksForEachStepAndIsApproved() throws Exception {
        // The labels after CHIP are the applications the card offers, in the order
        // onRequestSelectApplication lists them.
        Card chip = Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT");
        chip.pin = "1234";
        reader.present(chip);
        controller.startEmv(EmvOption.START);
        assertEquals(StartEmvResult.SUCCESS, calls.await("onReturnStartEmvResult")[0]);
        calls.await("onRequestTerminalTime");
        // A ten-digit time is refused. The twelve-digit form is accepted, and the online data
        // below shows it split into date 250131 (9a) and time 235959 (9f21).
        controller.sendTerminalTime("2501312359");
        assertEquals(Error.INPUT_INVALID_FORMAT, error());
        controller.sendTerminalTime("250131235959");
        calls.await("onRequestSetAmount");
        // Three decimal places fail: setAmount returns false and raises INPUT_INVALID_FORMAT, and
        // the transaction still takes a valid amount next.
        assertFalse(controller.setAmount("12.345", "0", "840", TransactionType.GOODS));
        assertEquals(Error.INPUT_INVALID_FORMAT, error());
        assertTrue(controller.setAmount("12.34", "0", "840", TransactionType.GOODS));
        assertEquals(Arrays.asList("VISA CREDIT", "VISA DEBIT"), calls.await("onRequestSelectApplication")[0]);
        // Index 1 picks the second label, which comes back as tag 50 in the online data.
        controller.selectApplication(1);
        calls.await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        calls.await("onRequestPinEntry");
        // A PIN other than chip.pin shows INCORRECT_PIN and asks again.
        controller.sendPinEntryResult("9999");
        assertEquals(DisplayText.INCORRECT_PIN, calls.await("onRequestDisplayText")[0]);
        calls.await("onRequestPinEntry");
        controller.sendPinEntryResult("1234");
        calls.await("onRequestCheckServerConnectivity");
        controller.sendServerConnectivity(true);
        // decodeTlv keys the elements by lowercase tag, beside named fields such as maskedPAN and
        // onlineMessageKsn. Amount 12.34 is sent as twelve digits in minor units, 000000001234,
        // and currency 840 is padded to 0840.
        Hashtable<String, String> online = EmvSwipeController.decodeTlv((String) calls.await("onRequestOnlineProcess")[0]);
        assertEquals("000000001234", online.get("9f02"));
        assertEquals("0840", online.get("5f2a"));
        assertEquals("250131", online.get("9a"));
        assertEquals("235959", online.get("9f21"));
        assertEquals("VISA DEBIT", new String(HexUtil.hexToBytes(online.get("50"))));
        // Here the masked middle digits are lowercase f, not the X that the card check uses.
        assertEquals("476173ffffff0119", online.get("maskedPAN"));
        assertEquals(reader.ksn, online.get("onlineMessageKsn"));
        // The host's answer is an 8A element. With this value the card approves, the batch data
        // ends with the same element, and the result follows.
        controller.sendOnlineProcessResult("8A023030");
        assertEquals(DisplayText.APPROVED, calls.await("onRequestDisplayText")[0]);
        String batch = (String) calls.await("onReturnBatchData")[0];
        assertTrue(batch.endsWith("8A023030"));
        assertEquals(TransactionResult.APPROVED, calls.await("onReturnTransactionResult")[0]);

        // The report list maps location 01 to the application's AID, and the report at 01 is the
        // batch data just returned.
        controller.getEmvReportList();
        assertEquals("A0000000031010", ((Hashtable) calls.await("onReturnEmvReportList")[0]).get("01"));
        controller.getEmvReport("01");
        assertEquals(batch, calls.await("onReturnEmvReport")[0]);
    }

    /** Amount in the start frame; the card declines after approval; then cancels on the way. */
    @Test
    public void emvReversalAndCancels() throws Exception {
        Card chip = Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT");
        // The card turns down the transaction after the host approves it, so the result is a
        // decline with reversal data.
        chip.declinesAfterApproval = true;
        chip.pin = "1234";
        reader.present(chip);
        // Time, amount and currency in the start table skip both requests, so the first prompt is
        // application selection; the cashback amount is left empty.
        controller.startEmv(table("terminalTime", "250131235959", "amount", "5", "cashbackAmount", "", "currencyCode", "840",
                "transactionType", TransactionType.GOODS, "emvOption", "START"));
        calls.await("onRequestSelectApplication");
        controller.selectApplication(0);
        calls.await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        calls.await("onRequestPinEntry");
        // Bypassing the PIN still goes on to the connectivity question.
        controller.bypassPinEntry();
        calls.await("onRequestCheckServerConnectivity");
        controller.sendServerConnectivity(true);
        calls.await("onRequestOnlineProcess");
        controller.sendOnlineProcessResult("8A023030");
        assertEquals(DisplayText.DECLINED, calls.await("onRequestDisplayText")[0]);
        // Amount 5 appears in the reversal as 000000000500.
        assertEquals("000000000500", EmvSwipeController.decodeTlv((String) calls.await("onReturnReversalData")[0]).get("9f02"));
        assertEquals(TransactionResult.DECLINED, calls.await("onReturnTransactionResult")[0]);

        // A start with only the time still asks for the amount. Each of the three starts below is
        // cancelled at a different prompt, and each ends in CANCEL.
        controller.startEmv(EmvOption.START, "250131235959");
        calls.await("onRequestSetAmount");
        controller.cancelSetAmount();
        assertEquals(TransactionResult.CANCEL, calls.await("onReturnTransactionResult")[0]);

        controller.startEmv(EmvOption.START, "250131235959");
        calls.await("onRequestSetAmount");
        controller.setAmount("1", "0", "840", TransactionType.GOODS);
        calls.await("onRequestSelectApplication");
        controller.cancelSelectApplication();
        assertEquals(TransactionResult.CANCEL, calls.await("onReturnTransactionResult")[0]);

        controller.startEmv(EmvOption.START_WITH_FORCE_ONLINE, "250131235959");
        calls.await("onRequestSetAmount");
        controller.setAmount("1", "0", "840", TransactionType.GOODS);
        calls.await("onRequestSelectApplication");
        controller.selectApplication(1);
        calls.await("onRequestFinalConfirm");
        controller.sendFinalConfirmResult(true);
        calls.await("onRequestPinEntry");
        controller.cancelPinEntry();
        assertEquals(TransactionResult.CANCEL, calls.await("onReturnTransactionResult")[0]);
    }

    /** A start whose amount fails its check is refused, and a later start asks for the amount instead of using it. */
    @Test
    public void refusedStartAmountIsNotUsedLater() throws Exception {
        reader.present(Card.chip(CHIP, "VISA CREDIT"));
        // Three decimal places fail the same check that setAmount applies, and the start is
        // refused with INPUT_INVALID_FORMAT.
        controller.startEmv(table("terminalTime", "250131235959", "amount", "12.345", "cashbackAmount", "", "currencyCode", "840",
                "transactionType", TransactionType.GOODS, "emvOption", "START"));
        assertEquals(Error.INPUT_INVALID_FORMAT, error());
        // If the refused amount were kept, this start would go past onRequestSetAmount and the
        // await would not be met.
        controller.startEmv(EmvOption.START, "250131235959");
        calls.await("onRequestSetAmount");
        controller.cancelSetAmount();
        assertEquals(TransactionResult.CANCEL, calls.await("onReturnTransactionResult")[0]);
    }

    /** A card that asks for an ID check and an advice; an issuer that refers: the app's answers decide. */
    @Test
    public void idCheckReferralAndAdviceRunOnTheAppsAnswers() throws Exception {
        Card chip = Card.chip(CHIP, "VISA CREDIT");
        chip.idCheck = "0123456789";
        chip.advice = true;
        // The same card serves all four rounds. idCheck is the value onRequestVerifyID hands over,
        // and advice makes the offline path ask for advice processing.
        reader.present(chip);
        // Each round holds the ID check answer, whether the server is reachable, the referral
        // answer (null means cancel) and the expected result. Round two cancels the referral, so
        // it ends in CANCEL. Round three fails the ID check and goes straight to DECLINED with no
        // connectivity question. Round four is offline, gets the advice request, then ends in
        // DECLINED.
        Object[][] rounds = {{true, true, ReferralResult.APPROVED, TransactionResult.APPROVED}, {true, true, null, TransactionResult.CANCEL},
                {false, true, null, TransactionResult.DECLINED}, {true, false, null, TransactionResult.DECLINED}};
        for (Object[] round : rounds) {
            // With amount and time given and one application on the card, the first prompt is the
            // final confirmation.
            controller.startEmv(table("terminalTime", "250131235959", "amount", "5", "cashbackAmount", "", "currencyCode", "840",
                    "transactionType", TransactionType.GOODS, "emvOption", "START"));
            calls.await("onRequestFinalConfirm");
            controller.sendFinalConfirmResult(true);
            assertEquals(chip.idCheck, calls.await("onRequestVerifyID")[0]);
            controller.sendVerifyIDResult((Boolean) round[0]);
            if ((Boolean) round[0]) {
                calls.await("onRequestCheckServerConnectivity");
                controller.sendServerConnectivity((Boolean) round[1]);
            }
            if ((Boolean) round[0] && (Boolean) round[1]) {
                calls.await("onRequestOnlineProcess");
                // This 8A value leads to a referral, which hands the full card number to the app.
                controller.sendOnlineProcessResult("8A023031");
                assertEquals("4761739001010119", calls.await("onRequestReferProcess")[0]);
                if (round[2] != null) {
                    controller.sendReferProcessResult((ReferralResult) round[2]);
                } else {
                    controller.cancelReferProcess();
                }
            } else if ((Boolean) round[0]) {
                // The advice carries the transaction data, with amount 5 as 000000000500.
                assertEquals("000000000500", EmvSwipeController.decodeTlv((String) calls.await("onRequestAdviceProcess")[0]).get("9f02"));
                controller.cancelReferProcess(); // the advice taken
            }
            assertEquals(round[3], calls.await("onReturnTransactionResult")[0]);
        }
    }

    @Test
    public void pinBlockAndDataEncryption() throws Exception {
        controller.encryptPin("12345", "374245455400126"); // odd lengths
        // The encrypted PIN block comes back with the reader's ksn.
        Hashtable pinBlock = (Hashtable) calls.await("onReturnEncryptPinResult")[0];
        assertEquals(reader.ksn, pinBlock.get("ksn"));
        // epb is 16 hex characters, an 8-byte block.
        assertEquals(16, ((String) pinBlock.get("epb")).length());
        controller.encryptPin(table("pin", "12345", "pan", "374245455400126"));
        // The table form with the same PIN and PAN gives an equal result, so the two calls produce
        // identical blocks.
        assertEquals(pinBlock, calls.await("onReturnEncryptPinResult")[0]);
        controller.encryptPin(table("pin", "1234", "pan", "4761739001"));
        // A ten-digit PAN is refused with INPUT_INVALID.
        assertEquals(Error.INPUT_INVALID, error());

        StringBuilder data = new StringBuilder();
        // 304 bytes counting up and wrapping at 0xFF, written as 608 hex characters.
        for (int i = 0; i < 304; i++) {
            data.append(String.format("%02X", i & 0xFF));
        }
        controller.encryptData(data.toString());
        Object[] encrypted = calls.await("onReturnEncryptDataResult");
        assertEquals(true, encrypted[0]);
        assertEquals(reader.ksn, ((Hashtable) encrypted[1]).get("ksn"));
        String enc = (String) ((Hashtable) encrypted[1]).get("encData");
        assertEquals(608, enc.length()); // two slices, 240 and 64 bytes
        // The first 16 bytes alone encrypt to the first 32 hex characters of the full result, so
        // the start of that output does not depend on the bytes after it.
        controller.encryptDataWithSettings(table("data", data.substring(0, 32)));
        assertEquals(enc.substring(0, 32), ((Hashtable) calls.await("onReturnEncryptDataResult")[1]).get("encData"));
        // Two bytes of data are refused with INPUT_INVALID.
        controller.encryptData("0102");
        assertEquals(Error.INPUT_INVALID, error());
    }

    @Test
    public void capkUpdatedListedFoundAndShown() throws Exception {
        // The key that EngineDataTest builds, with its checksum computed from its fields.
        CAPK capk = EngineDataTest.capk();
        controller.updateCAPK(capk);
        assertEquals(true, calls.await("onReturnUpdateCAPKResult")[0]);
        controller.getCAPKList();
        List list = (List) calls.await("onReturnCAPKList")[0];
        assertEquals(1, list.size());
        assertEquals(capk.modulus, ((CAPK) list.get(0)).modulus);
        Hashtable<String, String> key = new Hashtable<String, String>();
        key.put("rid", "A000000003");
        key.put("index", "92");
        // A lookup by RID and index gives the location where the key was stored.
        controller.findCAPKLocation(key);
        assertEquals("01", calls.await("onReturnCAPKLocation")[0]);
        controller.getCAPKDetail("01");
        CAPK detail = (CAPK) calls.await("onReturnCAPKDetail")[0];
        assertEquals("92", detail.index);
        // The reader returns the checksum in uppercase.
        assertEquals(capk.checksum.toUpperCase(), detail.checksum);
        key.put("index", "93");
        // An index with no stored key gives an empty location, not an error.
        controller.findCAPKLocation(key);
        assertEquals("", calls.await("onReturnCAPKLocation")[0]);
    }

    @Test
    public void iccPowerAndApdus() throws Exception {
        reader.present(Card.chip(CHIP));
        // Powering the chip returns success, the ksn and the answer to reset.
        controller.powerOnIcc();
        Object[] on = calls.await("onReturnPowerOnIccResult");
        assertEquals(true, on[0]);
        assertEquals(reader.ksn, on[1]);
        assertEquals("3B6800000073C84013009000", on[2]);
        String selected = "6F098407A00000000310109000";
        // 12 is the byte length of SELECT (24 hex characters); the answer's length comes back as
        // 13, for its 26 hex characters.
        controller.sendApdu(SELECT, 12);
        Object[] apdu = calls.await("onReturnApduResult");
        assertEquals(selected, apdu[1]);
        assertEquals(13, apdu[2]);
        // A length of 0 is out of range.
        controller.sendApdu(SELECT, 0);
        assertEquals(Error.INPUT_OUT_OF_RANGE, error());
        controller.sendApduWithPkcs7Padding(SELECT);
        assertEquals(selected, calls.await("onReturnApduResultWithPkcs7Padding")[1]);
        controller.viposExchangeApdu(SELECT);
        assertEquals(selected, calls.await("onReturnViposExchangeApduResult")[0]);
        // Batch entries are keyed by number and answered under the same keys. Entry 2 holds two
        // commands after its two leading fields, and its answer begins with 70.
        Hashtable<Integer, String[]> batch = new Hashtable<Integer, String[]>();
        batch.put(1, new String[] {"01", "00000000000000", SELECT});
        batch.put(2, new String[] {"15", "00000000000000", "00B2010C00", "00B2020C00"});
        controller.viposBatchExchangeApdu(batch);
        Hashtable results = (Hashtable) calls.await("onReturnViposBatchExchangeApduResult")[0];
        assertEquals(selected, results.get(1));
        assertTrue(((String) results.get(2)).startsWith("70"));
        // Entry 3 has a four-digit second field where the others have fourteen, and the whole
        // batch is refused.
        batch.put(3, new String[] {"02", "0000", SELECT});
        controller.viposBatchExchangeApdu(batch);
        assertEquals(Error.INPUT_INVALID, error());
        controller.powerOffIcc();
        assertEquals(true, calls.await("onReturnPowerOffIccResult")[0]);
    }

    @Test
    public void nfcPowerAndExchange() throws Exception {
        reader.nfc = true;
        reader.present(Card.chip(CHIP));
        // An exchange before powerOnNfc is answered with a status, not with onError.
        controller.nfcDataExchange(SELECT, 12);
        assertEquals(NfcDataExchangeStatus.NOT_YET_POWER_ON, calls.await("onReturnNfcDataResult")[0]);
        controller.powerOnNfc("00");
        Object[] on = calls.await("onReturnPowerOnNfcResult");
        assertEquals(true, on[0]);
        assertEquals(reader.ksn, on[1]);
        // The contactless SELECT gets the same answer as the contact one.
        controller.nfcDataExchange(SELECT, 12);
        Object[] exchanged = calls.await("onReturnNfcDataResult");
        assertEquals(NfcDataExchangeStatus.SUCCESS, exchanged[0]);
        assertEquals("6F098407A00000000310109000", exchanged[1]);
        controller.powerOffNfc();
        assertEquals(true, calls.await("onReturnPowerOffNfcResult")[0]);
    }

    /** Card data and number from the chip; balance and logs are USB-only and not on audio. */
    @Test
    public void emvCardDataNumberBalanceAndLogs() throws Exception {
        reader.present(Card.chip(CHIP));
        // The card data TLV holds the card number under 5a; getEmvCardNumber returns it masked.
        controller.getEmvCardData();
        Object[] data = calls.await("onReturnEmvCardDataResult");
        assertEquals(true, data[0]);
        assertEquals("4761739001010119", EmvSwipeController.decodeTlv((String) data[1]).get("5a"));
        controller.getEmvCardNumber();
        assertEquals("476173XXXXXX0119", calls.await("onReturnEmvCardNumber")[0]);
        controller.getEmvCardBalance(new Hashtable<String, Object>());
        assertEquals(Error.CMD_NOT_AVAILABLE, error());
        controller.getEmvTransactionLog(new Hashtable<String, Object>());
        assertEquals(Error.CMD_NOT_AVAILABLE, error());
        controller.getEmvLoadLog(new Hashtable<String, Object>());
        assertEquals(Error.CMD_NOT_AVAILABLE, error());
    }

    @Test
    public void terminalSettingsUpdatedAndRead() throws Exception {
        // A setting is written as a whole TLV element and read back by tag as the same element.
        controller.updateTerminalSetting("5F2A020840");
        assertEquals(TerminalSettingStatus.SUCCESS, calls.await("onReturnUpdateTerminalSettingResult")[0]);
        controller.readTerminalSetting("5F2A");
        Object[] read = calls.await("onReturnReadTerminalSettingResult");
        assertEquals(TerminalSettingStatus.SUCCESS, read[0]);
        assertEquals("5F2A020840", read[1]);
        // A tag that was never written reads as TAG_NOT_FOUND.
        controller.readTerminalSetting("9F1A");
        assertEquals(TerminalSettingStatus.TAG_NOT_FOUND, calls.await("onReturnReadTerminalSettingResult")[0]);
        // This write is refused through onError instead of a status.
        controller.updateTerminalSetting("9F1A0108");
        assertEquals(Error.INPUT_INVALID, error());
        // DF01 can be neither written nor read: the write gives TAG_NOT_WRITTEN_CORRECTLY and the
        // read gives TAG_NOT_ALLOWED_TO_CHANGE.
        controller.updateTerminalSetting("DF01020000");
        assertEquals(TerminalSettingStatus.TAG_NOT_WRITTEN_CORRECTLY, calls.await("onReturnUpdateTerminalSettingResult")[0]);
        controller.readTerminalSetting("DF01");
        assertEquals(TerminalSettingStatus.TAG_NOT_ALLOWED_TO_CHANGE, calls.await("onReturnReadTerminalSettingResult")[0]);
    }

    /** The reader hears only two steps below full volume: auto-config finds that, and it is kept. */
    @Test
    public void audioAutoConfigFindsTheVolumeTheReaderHears() throws Exception {
        android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        reader.maxVolume = audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) - 2;
        controller.startAutoConfig();
        // Progress comes in steps of 10; the first three are checked in order before completion.
        for (double progress : new double[] {10, 20, 30}) {
            assertEquals(progress, calls.await("onAutoConfigProgressUpdate")[0]);
        }
        Object[] done = calls.await("onAutoConfigCompleted");
        assertEquals(false, done[0]);
        // done[1] is the settings string, which setAutoConfig takes back below.
        assertTrue((String) done[1], ((String) done[1]).contains("volumeOffset=2"));
        controller.getDeviceInfo();
        calls.await("onReturnDeviceInfo");
        // After resetConfig, the default volume is too loud for this reader, so the job times out;
        // loading the saved settings makes the reader answer again.
        controller.resetConfig();
        controller.getDeviceInfo();
        assertEquals(Error.TIMEOUT, error());
        controller.setAutoConfig((String) done[1]);
        controller.getDeviceInfo();
        calls.await("onReturnDeviceInfo");

        // A reader that hears nothing keeps auto-config from finishing, so cancelling ends it with
        // INTERRUPTED.
        reader.maxVolume = -1;
        controller.startAutoConfig();
        calls.await("onAutoConfigProgressUpdate");
        controller.cancelAutoConfig();
        assertEquals(EmvSwipeController.AutoConfigError.INTERRUPTED, calls.await("onAutoConfigError")[0]);
    }

    /** A terminal key loaded twice and the serial number read twice in a row: each answered, then the next job runs. */
    @Test
    public void terminalKeyAndSerialTwiceInARowEachEnd() throws Exception {
        // Each job must end before the next job of the same kind runs; if one never ended, the
        // second await or the getKsn after it would not be met.
        for (int i = 0; i < 2; i++) {
            controller.injectTerminalKey("0123456789ABCDEFFEDCBA9876543210");
            calls.await("onReturnData");
        }
        for (int i = 0; i < 2; i++) {
            controller.readSerial();
            calls.await("onReturnDeviceInfo");
        }
        controller.getKsn();
        calls.await("onReturnKsn");
    }

    @Test
    public void resetDeleteDecodeTlvTerminalKeyAndSerial() throws Exception {
        controller.getKsn();
        calls.await("onReturnKsn");
        reader.version = "070B61"; // the reader's firmware changed: reset shakes hands again
        controller.resetEmvSwipeController();
        byte[] version = HexUtil.hexToBytes("070B61");
        // Reset reruns the handshake off the test thread, so the loop polls up to 500 times at 10
        // ms each (five seconds) for EmvSwipeDriver's static firmwareVersion to take the new
        // value.
        for (int i = 0; i < 500 && !Arrays.equals(version, EmvSwipeDriver.firmwareVersion); i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(version, EmvSwipeDriver.firmwareVersion);
        controller.injectTerminalKey("0123456789ABCDEFFEDCBA9876543210");
        calls.await("onReturnData"); // the key injection result
        // The key reaches the reader as sent.
        assertEquals("0123456789ABCDEFFEDCBA9876543210", reader.terminalKey);
        // G is not a hex digit.
        controller.injectTerminalKey("0G");
        assertEquals(Error.INPUT_INVALID, error());
        controller.readSerial();
        assertEquals(reader.csn, ((Hashtable) calls.await("onReturnDeviceInfo")[0]).get("serialNumber"));
        // decodeTlv lowercases tags: 5F24 is read back as 5f24.
        Hashtable<String, String> tlv = EmvSwipeController.decodeTlv("5A0847617390010101195F2403281231");
        assertEquals("4761739001010119", tlv.get("5a"));
        assertEquals("281231", tlv.get("5f24"));
        controller.deleteEmvSwipeController();
        // A deleted controller throws IllegalStateException on its next job.
        try {
            controller.getDeviceInfo();
            throw new AssertionError("a deleted controller still runs jobs");
        } catch (IllegalStateException expected) {
        }
        // getInstance now builds a new controller, which needs startAudio before its first job;
        // the reader is still plugged in.
        EmvSwipeController again = EmvSwipeController.getInstance(context, calls.listener(EmvSwipeControllerListener.class));
        assertNotEquals(controller, again);
        controller = again;
        controller.startAudio();
        controller.getDeviceInfo();
        calls.await("onReturnDeviceInfo");
    }
}
