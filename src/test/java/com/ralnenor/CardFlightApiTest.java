/*
 * Exercises the SDK's keyed charge, authorize and capture, refund and void, tokenize,
 * private-label decrypt, signature and cash calls against a local API server, and the card's local
 * validation. The server is started once for the class. startServer points APIResource at it
 * through a system property, sets credentials, and waits until the account reads as EMV.
 * stopServer undoes both after the last test. Each asynchronous call gets a fresh Rec, and await
 * idles the Robolectric main looper until Rec.done is set, because answers reach the handlers
 * through that looper. Tests share the server and the CardFlight singleton, so a test that changes
 * credentials must restore them before it ends.
 */
package com.ralnenor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralnenor.interfaces.*;
import com.ralnenor.models.*;
import com.ralnenor.stubs.ApiServer;
import com.ralnenor.util.CardType;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardFlightApiTest {
    /**
     * Static so it outlives each test instance, since JUnit builds a new instance per test;
     * startServer uses it as the flag that setup is already done.
     */
    private static ApiServer server;
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Records the one answer a call gets, whichever handler method it comes through. */
    static class Rec implements CardFlightPaymentHandler, CardFlightAuthHandler, CardFlightCaptureHandler,
            CardFlightDecryptHandler, CardFlightTokenizationHandler, CardFlightSignatureHandler {
        /**
         * done marks that an answer arrived, and ok tells a success callback from a failure; value
         * holds the decrypted number or the Token.
         */
        boolean done, ok;
        Object value;
        Charge charge;
        CardFlightError error;

        /**
         * Every callback overwrites all fields, so a Rec shows only its latest answer; each call
         * needs its own Rec.
         */
        void set(boolean ok, Object value, Charge charge, CardFlightError error) {
            this.done = true; this.ok = ok; this.value = value; this.charge = charge; this.error = error;
        }
        public void transactionSucceeded(Charge c) { set(true, null, c, null); }
        public void transactionFailed(CardFlightError e) { set(false, null, null, e); }
        public void transactionFailed(CardFlightError e, Charge c) { set(false, null, c, e); }
        /**
         * A successful authorization may still carry an error, and both are kept.
         */
        public void authSucceeded(Charge c, CardFlightError e) { set(true, null, c, e); }
        public void authFailed(CardFlightError e) { set(false, null, null, e); }
        public void authFailed(CardFlightError e, Charge c) { set(false, null, c, e); }
        public void captureSucceeded(Charge c) { set(true, null, c, null); }
        public void captureFailed(CardFlightError e) { set(false, null, null, e); }
        public void decryptSucceeded(String n, CardFlightError e) { set(true, n, null, e); }
        public void decryptFailed(CardFlightError e) { set(false, null, null, e); }
        public void tokenizationSucceeded(Token t) { set(true, t, null, null); }
        public void tokenizationFailed(CardFlightError e) { set(false, null, null, e); }
        public void signatureSucceeded() { set(true, null, null, null); }
        public void signatureFaield(CardFlightError e) { set(false, null, null, e); }
    }

    @Before
    public void startServer() throws Exception {
        // Runs before every test, but only the first one builds the server; later tests reuse it
        // and the credentials set below.
        if (server != null) {
            return;
        }
        server = new ApiServer("key_1", "acct_1", true);
        // The URL must be set before the credentials, because setting them makes the SDK ask the
        // server for the EMV flag.
        System.setProperty(APIResource.API_URL_PROPERTY, server.url());
        CardFlight.getInstance().setApiTokenAndAccountToken("key_1", "acct_1");
        // The flag is set asynchronously, so waiting here means every test starts on an EMV
        // account.
        await(() -> CardFlight.getInstance().isEMVMerchantAccount());
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.close();
        }
        server = null;
        // Cleared so later test classes in the same JVM do not reach a closed server.
        System.clearProperty(APIResource.API_URL_PROPERTY);
    }

    /**
     * Polls for up to 30 s of wall time, idling the main looper each round so posted callbacks
     * run, then asserts the condition; a timeout fails with "no answer in time" rather than
     * hanging.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // Checked again after the loop, so a condition that turned true during the last idle still
        // passes.
        assertTrue("no answer in time", done.getAsBoolean());
    }

    static Rec await(Rec rec) throws InterruptedException {
        await(() -> rec.done);
        return rec;
    }

    /**
     * The amount keeps the caller's type, so tests can pass a double, an int or a String such as
     * "1500"; metadata is an empty JSONObject.
     */
    static HashMap<String, Object> amount(Object amount) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("amount", amount);
        p.put("metadata", new JSONObject());
        return p;
    }

    static Card visa() {
        // The expiry is three years ahead so the card stays valid whenever the test runs, and this
        // number passes the Luhn check.
        return new Card("4111 1111 1111 1111", 12, Calendar.getInstance().get(Calendar.YEAR) + 3, "123", "94107");
    }

    /**
     * Keyed charge that must be approved; on failure the error's text becomes the assertion
     * message.
     */
    Charge charged(double dollars) throws Exception {
        Rec rec = new Rec();
        visa().chargeCard(ctx, amount(dollars), rec);
        assertTrue(String.valueOf(await(rec).error), rec.ok);
        return rec.charge;
    }

    @Test
    public void credentialsAskTheServerForTheEmvFlagAndPlaceholdersAreRefused() throws Exception {
        // A null result means the credentials now set are accepted.
        assertNull(CardFlight.getInstance().checkCredentials());
        assertTrue(CardFlight.getInstance().isEMVMerchantAccount());
        // With acct_2 the server reports a non-EMV account, and the flag clears asynchronously.
        CardFlight.getInstance().setApiTokenAndAccountToken("key_1", "acct_2");
        await(() -> !CardFlight.getInstance().isEMVMerchantAccount());

        // The placeholder key is refused locally, so cashCharge answers before any request; that
        // is why rec is read without await.
        CardFlight.getInstance().setApiTokenAndAccountToken("YOUR_API_TOKEN", "acct_1");
        assertEquals(CardFlightError.API_KEY_NOT_SET, CardFlight.getInstance().checkCredentials());
        Rec rec = new Rec();
        Charge.cashCharge(ctx, amount(5), rec);
        assertEquals(CardFlightError.API_KEY_NOT_SET, rec.error);

        // each setter asks the server: the answer under the placeholder key may come last, so ask again until set
        for (int i = 0; i < 3000 && !CardFlight.getInstance().isEMVMerchantAccount(); i++) {
            // Credentials are set again every 300 rounds, at least 3 s of sleep apart, so a late
            // answer for the placeholder cannot leave the flag cleared.
            if (i % 300 == 0) CardFlight.getInstance().setApiTokenAndAccountToken("key_1", "acct_1");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(CardFlight.getInstance().isEMVMerchantAccount());
    }

    @Test
    public void keyedChargeIsApprovedAndOneOverTheLimitIsDeclinedWithItsCharge() throws Exception {
        // An approved keyed charge is captured at once and carries a server token.
        Charge charge = charged(12.34);
        assertEquals("12.34", charge.getAmount().toString());
        assertTrue(charge.isCaptured());
        assertFalse(charge.getToken().isEmpty());

        Rec rec = new Rec();
        // A String amount is accepted; the server declines it, and the failure callback still
        // carries a Charge whose amount is formatted to two places, 1500.00.
        visa().chargeCard(ctx, amount("1500"), rec);
        await(rec);
        assertFalse(rec.ok);
        assertEquals("card_declined", rec.error.getCode());
        assertEquals("1500.00", rec.charge.getAmount().toString());
    }

    @Test
    public void authorizationIsCapturedOnceForAtMostItsAmount() throws Exception {
        Rec auth = new Rec();
        visa().authorize(ctx, amount(50), auth);
        await(auth);
        assertTrue(auth.ok);
        assertFalse(auth.charge.isCaptured());

        Rec over = new Rec();
        // Capturing 60 against an authorization of 50 fails. Capturing 40 succeeds, and the
        // returned charge shows 40.00, not the authorized 50.
        Charge.processCapture(auth.charge.getToken(), 60, over);
        assertFalse(await(over).ok);
        Rec capture = new Rec();
        Charge.processCapture(auth.charge.getToken(), 40, capture);
        assertTrue(await(capture).ok);
        assertEquals("40.00", capture.charge.getAmount().toString());
        assertTrue(capture.charge.isCaptured());

        Rec zero = new Rec();
        // Half a unit is refused before any request, since the error is read without await.
        visa().authorize(ctx, amount(0.5), zero);
        assertEquals(CardFlightError.TRANSACTION_AMOUNT_CANNOT_BE_ZERO, zero.error);
    }

    @Test
    public void tokenizeReturnsTheStoredCardAndAnInvalidNumberIsRefusedBeforeAnyRequest() throws Exception {
        Rec rec = new Rec();
        visa().tokenize(ctx, rec);
        Token token = (Token) await(rec).value;
        assertTrue(token.getToken().startsWith("card_"));
        assertEquals("1111", token.getCard().getLast4());
        assertEquals(CardType.VISA, token.getCard().getCardType());

        Rec bad = new Rec(); // answered at once, before the looper runs: no request was made
        // The last digit 2 breaks the Luhn check; year 2099 ensures only the number is at fault.
        new Card("4111 1111 1111 1112", 12, 2099, "123", "94107").tokenize(ctx, bad);
        assertEquals(CardFlightError.CARD_NUMBER_NOT_VALID, bad.error);
    }

    @Test
    public void privateLabelSwipeIsDecryptedToItsNumber() throws Exception {
        Card card = new Card("0017", CardType.UNKNOWN_CARD);
        // Raw track bytes; the expected number is the digits between ';' and '='.
        card.setCardDataBytes(";6035710000000017=30121010000?".getBytes("US-ASCII"));
        Rec rec = new Rec();
        card.decryptPrivateLabel(ctx, rec);
        assertEquals("6035710000000017", await(rec).value);

        Rec bad = new Rec();
        // Data with no track passes the local step and is refused by the server, so this answer is
        // awaited.
        card.setCardData("no track here");
        card.decryptPrivateLabel(ctx, bad);
        assertFalse(await(bad).ok);
        assertEquals("invalid_card_data", bad.error.getCode());
    }

    @Test
    public void refundsInPartsUpToTheAmountAndVoidOnlyBeforeRefund() throws Exception {
        // A charge of 20 is refunded 5 and then 15. The first leaves it not refunded, the second
        // reaches 20 and marks it refunded. A further 1 exceeds the amount and gets
        // invalid_refund, and voiding after a refund fails.
        String token = charged(20).getToken();
        Rec part = new Rec();
        Charge.processRefund(token, 5, part);
        assertEquals("5.00", await(part).charge.getAmountRefunded().toString());
        assertFalse(part.charge.isRefunded());
        Rec rest = new Rec();
        Charge.processRefund(token, 15, rest);
        assertTrue(await(rest).charge.isRefunded());
        Rec more = new Rec();
        Charge.processRefund(token, 1, more);
        assertEquals("invalid_refund", await(more).error.getCode());
        Rec voidRefunded = new Rec();
        Charge.processVoid(token, voidRefunded);
        assertFalse(await(voidRefunded).ok);

        Rec voided = new Rec();
        // A fresh charge with no refund can be voided.
        Charge.processVoid(charged(8).getToken(), voided);
        assertTrue(await(voided).charge.isVoided());
    }

    @Test
    public void signatureIsStoredWithItsCharge() throws Exception {
        Rec rec = new Rec();
        // The signature goes as a base64 string; an unknown charge token gets not_found from the
        // server.
        Charge.sendSignatureData(ctx, charged(3).getToken(), "iVBORw0KGgo=", rec);
        assertTrue(await(rec).ok);
        Rec unknown = new Rec();
        Charge.sendSignatureData(ctx, "ch_none", "iVBORw0KGgo=", unknown);
        assertEquals("not_found", await(unknown).error.getCode());
    }

    @Test
    public void cashChargeNeedsAnAmount() throws Exception {
        Rec rec = new Rec();
        Charge.cashCharge(ctx, amount(7.5), rec);
        assertEquals("7.50", await(rec).charge.getAmount().toString());
        Rec none = new Rec();
        // A null parameter map is refused locally with AMOUNT_NOT_INCLUDED, with no await.
        Charge.cashCharge(ctx, null, none);
        assertEquals(CardFlightError.AMOUNT_NOT_INCLUDED, none.error);
    }

    @Test
    public void cashChargeWithoutMetadataIsSent() throws Exception {
        // No metadata key; the int 6 comes back formatted as 6.00.
        HashMap<String, Object> p = new HashMap<>();
        p.put("amount", 6);
        Rec rec = new Rec();
        Charge.cashCharge(ctx, p, rec);
        assertEquals("6.00", await(rec).charge.getAmount().toString());
    }

    @Test
    public void cardIsValidatedLocallyByLuhnCvcAndExpiry() {
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1;
        assertTrue(visa().validateCard());
        // A wrong last digit fails the Luhn check.
        assertFalse(new Card("4111 1111 1111 1112", 12, year + 1, "123", "").validateNumber());
        // Fifteen digits fail for this number.
        assertFalse(new Card("4111 1111 1111 111", 12, year + 1, "123", "").validateNumber());
        // This 15-digit number passes the Luhn check but needs a 4-digit CVC, so 123 fails and
        // 1234 passes.
        Card amex = new Card("3782 822463 10005", 12, year + 1, "123", "");
        assertTrue(amex.validateNumber());
        assertFalse(amex.validateCVC());
        assertTrue(new Card("378282246310005", 12, year + 1, "1234", "").validateCVC());
        // The current month and year still count as unexpired.
        assertTrue(new Card("4111111111111111", month, year, "123", "").validateExpiryDate());
        // The month before now, wrapping January to December of the year before; for example month
        // 1 of 2030 gives 12/2029.
        int lastMonth = month == 1 ? 12 : month - 1, itsYear = month == 1 ? year - 1 : year;
        assertFalse(new Card("4111111111111111", lastMonth, itsYear, "123", "").validateExpiryDate());
        // Month 13 is refused even with a future year.
        assertFalse(new Card("4111111111111111", 13, year + 1, "123", "").validateExpiryDate());
    }
}
