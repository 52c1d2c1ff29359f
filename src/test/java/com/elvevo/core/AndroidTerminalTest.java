/*
 * Exercises AndroidTerminal against a MerchantServer started for each test, whose URL is set as a
 * system property before the terminal is built. Recorder logs each CoreAPIListener callback as an
 * array of its name and arguments, and next and until take them in order while idling the main
 * looper, so tests read callbacks as a queue. Setup has already taken the settings callback from
 * initWithConfiguration; calls that need a login first get a token by authenticating the secured
 * URL on the server. Results are checked both as the terminal reports them and as the server
 * stored them.
 */
package com.elvevo.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvevo.stubs.MerchantServer;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidTerminalTest {

    /** Records each callback as {name, value, detail}; await runs the main looper until one comes. */
    static class Recorder implements CoreAPIListener {
        /**
         * Oldest first; next removes index 0, so each callback is taken once.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<>();

        /**
         * Element 0 is the callback's name, the rest its arguments.
         */
        private void add(Object... call) { calls.add(call); }
        public void onMessage(CoreMessage m) { add("message", m); }
        public void onSaleResponse(CoreSaleResponse r) { add("sale", r); }
        public void onRefundResponse(CoreRefundResponse r) { add("refund", r); }
        public void onLoginUrlRetrieved(String url) { add("url", url); }
        public void onSignatureRequired(CoreSignature s) { add("signature", s); }
        public void onTransactionListResponse(CoreTransactions t) { add("list", t); }
        public void onSettingsRetrieved(CoreSettings s) { add("settings", s); }
        public void onDeviceConnected(DeviceEnum d, HashMap<String, String> info) { add("connected", d, info); }
        public void onDeviceDisconnected(DeviceEnum d) { add("disconnected", d); }
        public void onError(CoreError e, String message) { add("error", e, message); }
        public void onDeviceError(CoreDeviceError e, String message) { add("deviceError", e, message); }
        public void onSelectApplication(ArrayList<String> apps) { add("apps", apps); }

        /** Waits up to 20 s for the next not yet taken callback; returns it. */
        Object[] next() throws InterruptedException {
            for (int i = 0; i < 400; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                // Idles before each check, so callbacks posted to the main looper are recorded
                // before the list is read.
                if (!calls.isEmpty()) return calls.remove(0);
                Thread.sleep(50);
            }
            throw new AssertionError("no callback");
        }

        /** Skips callbacks until one with this name and, if given, this value. */
        Object[] until(String name, Object... value) throws InterruptedException {
            Object[] call;
            // && binds before ||: a call is skipped if the name differs, or if a value was given
            // and call[1] does not equal it.
            do call = next(); while (!call[0].equals(name) || value.length > 0 && !value[0].equals(call[1]));
            return call;
        }

        /** Signs on the pad the terminal hands over and returns the sale's response. */
        CoreSaleResponse sign() throws InterruptedException {
            CoreSignature signature = (CoreSignature) until("signature")[1];
            // One stroke from (10, 10) to (60, 40), then submitted.
            signature.startTouch(10, 10);
            signature.moveTouch(60, 40);
            signature.upTouch();
            signature.submitSignature();
            return (CoreSaleResponse) until("sale")[1];
        }
    }

    /**
     * Terminal id and secret used for every start unless a test passes others.
     */
    private static final String TERMINAL = "2000101", SECRET = "demo-secret-2000101";
    private MerchantServer server;
    private Recorder recorder;
    private AndroidTerminal terminal;
    private CoreSettings settings;

    @Before
    public void startTerminal() throws Exception {
        server = new MerchantServer().start();
        // Set before start() builds the terminal.
        System.setProperty("elvevo.server.url", server.url());
        // The first callback is taken as the settings, element 1 of the call.
        settings = (CoreSettings) start(TERMINAL, SECRET)[1];
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Object[] start(String terminalId, String secret) throws Exception {
        // A new recorder per start, so callbacks of an earlier terminal do not mix in.
        recorder = new Recorder();
        terminal = new AndroidTerminal(recorder);
        terminal.initWithConfiguration(RuntimeEnvironment.getApplication(), terminalId, secret);
        // Returns the first callback: settings, or an error such as INCORRECT_SETTINGS_TERMINAL.
        return recorder.next();
    }

    /** Takes the next callback and checks its name; an unexpected one shows in the message. */
    private Object[] expect(String name) throws Exception {
        Object[] call = recorder.next();
        // Uses the whole call as the message, so a wrong callback shows its arguments.
        assertEquals(Arrays.toString(call), name, call[0]);
        return call;
    }

    private void login() throws Exception {
        terminal.requestSecuredUrl("myapp://done");
        terminal.setToken(MerchantServer.authenticate((String) expect("url")[1]));
    }

    private CoreSaleResponse keyedSale(CoreSale sale) throws Exception {
        sendKeyed(sale);
        return (CoreSaleResponse) expect("sale")[1];
    }

    private void sendKeyed(CoreSale sale) {
        sale.setCardHolderName("A Buyer");
        // The full card number goes in; responses come back masked as 4111********1111.
        sale.setMaskedCardNumber("4111111111111111");
        sale.setCardCvv("123");
        sale.setCardType("VISA");
        sale.setExpiryDate("1230");
        terminal.processSale(sale);
    }

    private CoreSaleResponse keyedSale(String amount) throws Exception {
        return keyedSale(new CoreSale(new BigDecimal(amount)));
    }

    @Test
    public void aRecordHashedTwiceGivesTheSameString() {
        CustomerDetails details = new CustomerDetails();
        details.setEMail("buyer@example.com");
        details.setMobileNumber("5550100");
        // calcHash must give the same string for the same record twice.
        assertEquals(details.calcHash(), details.calcHash());
    }

    @Test
    public void retrievesSettingsFromTheServer() {
        assertEquals(Currency.USD, settings.getCurrency());
        CoreTax tax = (CoreTax) settings.getTaxList().get(0);
        assertEquals("State tax", tax.getName());
        // The percentage keeps the scale the server sent, 7.5000, since BigDecimal equals compares
        // scale.
        assertEquals(new BigDecimal("7.5000"), tax.getPercentage());
        assertEquals(2, settings.getTipList().size());
        assertEquals(new BigDecimal("2.00"), ((CoreTip) settings.getTipList().get(1)).getAmount());
    }

    @Test
    public void keyedSaleWithTaxAndTipIsApproved() throws Exception {
        CoreSale sale = new CoreSale(new BigDecimal("19.99"));
        sale.addTax((CoreTax) settings.getTaxList().get(0));
        sale.setTip((CoreTip) settings.getTipList().get(0));
        CoreSaleResponse response = keyedSale(sale);
        // 7.5% of 19.99 = 1.50; 15% of 21.49 = 3.22; total 24.71
        assertEquals("A", response.getCode());
        assertEquals(new BigDecimal("24.71"), response.getAuthorizedAmount());
        assertEquals("4111********1111", response.getCardNumber());
        JsonObject stored = server.transactions().get(0);
        // Stored as 1.5, a scale that only equals with this exact form.
        assertEquals(new BigDecimal("1.5"), stored.getAsJsonObject("taxes").getAsJsonArray("tax").get(0).getAsJsonObject().get("amount").getAsBigDecimal());
        assertEquals(new BigDecimal("3.22"), stored.getAsJsonObject("tip").get("amount").getAsBigDecimal());
    }

    @Test
    public void keyedSaleEndingIn51CentsIsDeclined() throws Exception {
        // 20.51 ends in 51 cents, which the server declines.
        CoreSaleResponse response = keyedSale("20.51");
        assertEquals("D", response.getCode());
        // compareTo ignores scale, so any zero authorised amount passes.
        assertEquals(0, BigDecimal.ZERO.compareTo(response.getAuthorizedAmount()));
    }

    @Test
    public void swipeAndEmvCardDataSales() throws Exception {
        CoreSale swipe = new CoreSale(new BigDecimal("8.00"));
        // Sent in lower case; the server is expected to store it upper-cased.
        swipe.setKsn("ffff9876543210e00001");
        swipe.setEncryptedTrackData("A1B2C3D4");
        swipe.setCardType("VISA");
        swipe.setCardHolderName("A Buyer");
        swipe.setMaskedCardNumber("476173******0010");
        terminal.processSale(swipe);
        CoreSaleResponse response = (CoreSaleResponse) expect("sale")[1];
        // Code, transaction type and card number checked at once; a swiped sale is "swipeSig".
        assertEquals(Arrays.asList("A", "swipeSig", "476173******0010"), Arrays.asList(response.getCode(), response.getTransactionType(), response.getCardNumber()));
        assertEquals("FFFF9876543210E00001", server.transactions().get(0).getAsJsonObject("paymentMethod").getAsJsonObject("track2").get("ksn").getAsString());

        CoreSale emv = new CoreSale(new BigDecimal("9.51"));
        emv.setKsn("FFFF9876543210E00002");
        // Tag given in lower case; it is stored as "9F26".
        emv.getEmvTags().put("9f26", "1122334455667788");
        emv.setCardType("VISA");
        terminal.processSale(emv);
        response = (CoreSaleResponse) expect("sale")[1];
        // 9.51 also ends in 51 cents, so the EMV sale is declined too.
        assertEquals(Arrays.asList("D", "emvPin"), Arrays.asList(response.getCode(), response.getTransactionType()));
        assertEquals("9F26", server.transactions().get(1).getAsJsonObject("paymentMethod").getAsJsonObject("emv").getAsJsonArray("emvTags").get(0).getAsJsonObject().get("hex").getAsString());
    }

    @Test
    public void refundsReferencedAndUnreferenced() throws Exception {
        // Refunds need a login token.
        login();
        String uniqueRef = keyedSale("30.00").getUniqueRef();
        terminal.processRefund(refund(new CoreRefund(new BigDecimal("10.00")), uniqueRef));
        assertEquals("A", ((CoreRefundResponse) expect("refund")[1]).getCode());
        // 10.00 + 25.00 exceeds the 30.00 sale, and this refund is expected to be declined.
        terminal.processRefund(refund(new CoreRefund(new BigDecimal("25.00")), uniqueRef));
        assertEquals("D", ((CoreRefundResponse) expect("refund")[1]).getCode());

        CoreUnreferencedRefund unreferenced = new CoreUnreferencedRefund(new BigDecimal("5.00"));
        unreferenced.setReason("goodwill");
        unreferenced.setCardHolderName("A Buyer");
        unreferenced.setCardNumber("5500000000000004");
        unreferenced.setCardType("MASTERCARD");
        unreferenced.setExpiryDate("1230");
        terminal.processUnreferencedRefund(unreferenced);
        CoreRefundResponse response = (CoreRefundResponse) expect("refund")[1];
        assertEquals("A", response.getCode());
        // An unreferenced refund returns the card number masked like a sale's.
        assertEquals("5500********0004", response.getCardNumber());
    }

    private static CoreRefund refund(CoreRefund refund, String uniqueRef) {
        refund.setUniqueRef(uniqueRef);
        refund.setReason("returned");
        return refund;
    }

    @Test
    public void updatesTransactionCustomerDetails() throws Exception {
        // The update names the sale by its uniqueRef.
        CoreUpdate update = new CoreUpdate(keyedSale("12.00").getUniqueRef());
        update.setEmail("buyer@example.com");
        terminal.updateTransaction(update);
        assertEquals(CoreMessage.TRANSATION_UPDATE_SUCCESSFUL, expect("message")[1]);
        // The server stores the email under customerDetails.eMail.
        assertEquals("buyer@example.com", server.transactions().get(0).getAsJsonObject("customerDetails").get("eMail").getAsString());
    }

    @Test
    public void updatesTerminalSettings() throws Exception {
        login();
        CoreTax cityTax = new CoreTax();
        cityTax.setName("City tax");
        cityTax.setPercentage(new BigDecimal("1.25"));
        CoreTerminalUpdate update = new CoreTerminalUpdate();
        update.addSettingCreate(cityTax);
        // Deletes the second tip of the settings read at setup.
        update.addSettingDelete(settings.getTipList().get(1));
        terminal.updateSettings(update);
        assertEquals(CoreMessage.SETTINGS_UPDATE_SUCCESSFUL, expect("message")[1]);

        terminal.retrieveSettings();
        CoreSettings updated = (CoreSettings) expect("settings")[1];
        // The new tax lands at index 1, after State tax.
        assertEquals("City tax", ((CoreTax) updated.getTaxList().get(1)).getName());
        // Two tips less the deleted one leaves one.
        assertEquals(1, updated.getTipList().size());
    }

    @Test
    public void listsTransactions() throws Exception {
        login();
        keyedSale("40.00");
        // Declined, and still listed.
        keyedSale("20.51");
        terminal.getTransactions();
        ArrayList<CoreTransactionSummary> list = ((CoreTransactions) expect("list")[1]).getTransactionSummary();
        assertEquals(2, list.size());
        assertEquals(new BigDecimal("40.00"), list.get(0).getAmount());
        assertEquals("COMPLETE", list.get(0).getTransactionStatus());
        // Listed in the order made, with the declined sale second.
        assertEquals("DECLINED", list.get(1).getTransactionStatus());
        assertEquals("4111********1111", list.get(1).getCardNumber());
    }

    @Test
    public void loginUrlCarriesAValidDigest() throws Exception {
        terminal.requestSecuredUrl("myapp://done");
        String url = (String) expect("url")[1];
        assertTrue(url, url.startsWith(server.url() + "/authentication?terminalId=" + TERMINAL + "&authenticationRequestKey="));
        // Changing the first character after "digest=" must make authenticate refuse the URL.
        assertNull(MerchantServer.authenticate(url.replaceAll("digest=.", "digest=x")));
        assertTrue(MerchantServer.authenticate(url) != null);
    }

    @Test
    public void refusalsReachTheClientAsCoreErrors() throws Exception {
        // Same order id twice: the second must be refused as already processed.
        keyedSale(new CoreSale(new BigDecimal("10.00"), "ORDER-1"));
        sendKeyed(new CoreSale(new BigDecimal("10.00"), "ORDER-1"));
        assertEquals(CoreError.ERROR_ORDER_ALREADY_PROCESSED, expect("error")[1]);
        // No login yet, so the refund fails for want of a token.
        terminal.processRefund(refund(new CoreRefund(new BigDecimal("1.00")), "S1000"));
        assertEquals(CoreError.ERROR_AUTHENTICATION_TOKEN, expect("error")[1]);
        // A token the server never issued fails the same way.
        terminal.setToken("never-issued");
        terminal.getTransactions();
        assertEquals(CoreError.ERROR_AUTHENTICATION_TOKEN, expect("error")[1]);

        // A wrong secret still gets settings, but the sale at 792 fails with "Invalid digest".
        assertEquals("settings", start(TERMINAL, "wrong-secret")[0]);
        sendKeyed(new CoreSale(new BigDecimal("10.00")));
        assertEquals(Arrays.asList("error", CoreError.ERROR_TRANSACTION, "Invalid digest"), Arrays.asList(recorder.next()));
        // An unknown terminal id is refused at start.
        assertEquals(CoreError.INCORRECT_SETTINGS_TERMINAL, start("9999999", SECRET)[1]);
    }

    @Test
    public void cancelReachesTheClientAsDeviceError() throws Exception {
        terminal.cancelTransaction();
        // Cancelling is reported through onDeviceError, not onError.
        assertEquals(CoreDeviceError.TRANSACTION_CANCELLED, expect("deviceError")[1]);
    }

    @Test
    public void listsTheReaderPlugins() {
        // Plugins are listed in this order.
        assertEquals(Arrays.asList("Nomad", "Rambler", "Walker"), terminal.listSupportedDevices());
    }

    @Test
    public void aSaleBeforeSettingsLeavesTheTerminalWorking() throws Exception {
        recorder = new Recorder();
        terminal = new AndroidTerminal(recorder);
        sendKeyed(new CoreSale(new BigDecimal("10.00"))); // no settings yet, so no currency to build it with
        terminal.initWithConfiguration(RuntimeEnvironment.getApplication(), TERMINAL, SECRET);
        // The first callback heard is still settings.
        assertEquals("settings", recorder.next()[0]);
    }

    @Test
    public void initDeviceBeforeSettingsReportsSettingsMissing() throws Exception {
        recorder = new Recorder();
        terminal = new AndroidTerminal(recorder);
        terminal.initDevice(DeviceEnum.WALKER);
        Object[] call = recorder.next();
        assertEquals("error", call[0]);
        // initDevice before any settings reports SETTINGS_MISSING.
        assertEquals(CoreError.SETTINGS_MISSING, call[1]);
    }
}
