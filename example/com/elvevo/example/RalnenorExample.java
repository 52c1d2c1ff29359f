package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralnenor.interfaces.*;
import com.ralnenor.models.*;
import com.ralnenor.stubs.ApiServer;
import com.ralnenor.util.CardType;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's use of the com.ralnenor payments SDK against the local API server stand-in: set the
 * credentials, charge, authorize and capture, tokenize, decrypt, refund, void, sign, take cash, and
 * check a card locally. Each callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class RalnenorExample {

    /** Prints each answer and remembers the last one. */
    static class Printer implements CardFlightPaymentHandler, CardFlightAuthHandler, CardFlightCaptureHandler,
            CardFlightDecryptHandler, CardFlightTokenizationHandler, CardFlightSignatureHandler {
        /**
         * Set by the first callback and never cleared, so a Printer serves one call only.
         */
        boolean done;
        /**
         * The Charge from the last success callback; it stays null if only a failure arrives.
         */
        Charge charge;

        void print(String callback, Object... values) {
            StringBuilder line = new StringBuilder("ralnenor: ").append(callback);
            for (Object value : values) {
                // Charges go through describe; anything else, including a null error, is appended
                // as String.valueOf renders it, so a null prints as null.
                line.append(' ').append(value instanceof Charge ? describe((Charge) value) : value);
            }
            System.out.println(line);
            done = true;
        }
        static String describe(Charge c) {
            return "[charge " + c.getToken() + " " + c.getAmount() + " refunded " + c.getAmountRefunded()
                    + " captured=" + c.isCaptured() + " voided=" + c.isVoided() + "]";
        }
        public void transactionSucceeded(Charge c) { charge = c; print("transactionSucceeded", c); }
        public void transactionFailed(CardFlightError e) { print("transactionFailed", e); }
        public void transactionFailed(CardFlightError e, Charge c) { print("transactionFailed", e, c); }
        public void authSucceeded(Charge c, CardFlightError e) { charge = c; print("authSucceeded", c, e); }
        public void authFailed(CardFlightError e) { print("authFailed", e); }
        public void authFailed(CardFlightError e, Charge c) { print("authFailed", e, c); }
        public void captureSucceeded(Charge c) { charge = c; print("captureSucceeded", c); }
        public void captureFailed(CardFlightError e) { print("captureFailed", e); }
        public void decryptSucceeded(String number, CardFlightError e) { print("decryptSucceeded", number, e); }
        public void decryptFailed(CardFlightError e) { print("decryptFailed", e); }
        public void tokenizationSucceeded(Token t) {
            print("tokenizationSucceeded", t.getToken(), t.getCard().getCardType().getName(), t.getCard().getLast4());
        }
        public void tokenizationFailed(CardFlightError e) { print("tokenizationFailed", e); }
        public void signatureSucceeded() { print("signatureSucceeded"); }
        public void signatureFaield(CardFlightError e) { print("signatureFailed", e); }
    }

    /**
     * Polls up to 1000 rounds of 10 ms, about 10 s, idling the main looper; it returns the same
     * printer whether or not a callback came, and does not check which one came.
     */
    static Printer await(Printer printer) throws InterruptedException {
        for (int i = 0; i < 1000 && !printer.done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return printer;
    }

    /**
     * The request parameters are the amount as a double, a fixed description and a JSON metadata
     * object; JSONObject.put declares JSONException, hence the throws clause.
     */
    static HashMap<String, Object> amount(double amount) throws Exception {
        HashMap<String, Object> parameters = new HashMap<>();
        parameters.put("amount", amount);
        parameters.put("description", "Example order");
        parameters.put("metadata", new JSONObject().put("order", "A-1"));
        return parameters;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The server is closed when the block ends, before the finally clause clears the URL
        // property.
        try (ApiServer server = new ApiServer("example_key", "example_account", true)) {
            System.setProperty(APIResource.API_URL_PROPERTY, server.url());
            CardFlight cardFlight = CardFlight.getInstance();
            // once per process, as a host app does (CardFlight is process-wide; ReaderExample uses the same)
            if (cardFlight.getApiToken() == null) cardFlight.setApiTokenAndAccountToken("example_key", "example_account");
            // Waits up to about 10 s for the account to report as an EMV merchant, then goes on
            // either way.
            for (int i = 0; i < 1000 && !cardFlight.isEMVMerchantAccount(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            System.out.println("ralnenor: SDK " + CardFlight.getVersion() + ", credentials error " + cardFlight.checkCredentials()
                    + ", EMV merchant " + cardFlight.isEMVMerchantAccount());

            Card card = new Card("4242 4242 4242 4242", 12, 2030, "123", "94107");
            System.out.println("ralnenor: card " + card.getCardNumber() + " " + card.getType() + " valid " + card.validateCard());
            Printer charge = new Printer();
            // The resulting Charge is kept in charge.charge for the refund and the signature
            // later.
            card.chargeCard(context, amount(25.00), charge);
            await(charge);

            Printer auth = new Printer();
            card.authorize(context, amount(40.00), auth);
            await(auth);
            Printer capture = new Printer();
            // Captures 35.00 of the 40.00 authorized, using the token of the Charge that
            // authSucceeded stored.
            Charge.processCapture(auth.charge.getToken(), 35.00, capture);
            await(capture);

            Printer token = new Printer();
            card.tokenize(context, token);
            await(token);

            // The harmless mistake: a mistyped number is refused by the SDK before any request.
            Printer mistyped = new Printer();
            // This number differs from the card above only in its last digit, and its Printer is
            // never awaited.
            new Card("4242 4242 4242 4241", 12, 2030, "123", "94107").tokenize(context, mistyped);

            Card privateLabel = new Card("0017", CardType.UNKNOWN_CARD);
            // The card data is attached as US-ASCII bytes before the decrypt call.
            privateLabel.setCardDataBytes(";6035710000000017=30121010000?".getBytes("US-ASCII"));
            Printer decrypt = new Printer();
            privateLabel.decryptPrivateLabel(context, decrypt);
            await(decrypt);

            Printer refund = new Printer();
            // Refunds 10.00 of the first charge of 25.00.
            Charge.processRefund(charge.charge.getToken(), 10.00, refund);
            await(refund);
            Printer signature = new Printer();
            Charge.sendSignatureData(context, charge.charge.getToken(), "iVBORw0KGgo=", signature);
            await(signature);

            Printer second = new Printer();
            card.chargeCard(context, amount(12.00), second);
            await(second);
            Printer voided = new Printer();
            // Voids the second charge of 12.00, using the token that its own Printer stored.
            Charge.processVoid(second.charge.getToken(), voided);
            await(voided);

            Printer cash = new Printer();
            Charge.cashCharge(context, amount(8.50), cash);
            await(cash);
        } finally {
            System.clearProperty(APIResource.API_URL_PROPERTY);
        }
    }
}
