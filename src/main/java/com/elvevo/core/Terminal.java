/*
 * Turns client calls into request objects and routes them as events through an EventQueue that is
 * handed to the Dispatcher singleton. The constructor registers this terminal for internal events
 * and a ServerConnector for outbound ones, and registerUserListeners adds a client for results.
 * initialize stores the credentials and asks for settings. The SETTINGS_RETRIEVED reply sets the
 * currency that every later sale and refund builder reads. A sale takes two hops: processSale
 * queues DO_SALE, then handle builds the Sale and sends it either to card reading or to the
 * connector.
 */
package com.elvevo.core;

import com.elvevo.core.Sale$Taxes;
import com.elvevo.core.TerminalUpdate$SettingCreate;
import com.elvevo.core.TerminalUpdate$SettingDelete;
import com.elvevo.core.TerminalUpdate$SettingUpdate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class Terminal extends EventHandler {
    /**
     * Null when the terminal is built with notInit true. initialize checks for this, while the
     * register methods call it directly.
     */
    EventQueue controller;

    /**
     * Copied into the Account and secret of every outgoing request.
     */
    private String terminalId, secret;
    /**
     * Set from the first currency of the retrieved configuration or by setCurrency. The sale and
     * refund builders call name() on it, so it must be set before they run.
     */
    private Currency currency;
    private TerminalType terminalType;
    /**
     * Read when DO_SALE is handled. setDevice must have run by then, since equals is called on
     * this field.
     */
    private DeviceEnum device;
    /**
     * Attached to refund, settings-update and transaction-list requests. getTransactions refuses
     * to send without it.
     */
    private String token;

    private ServerConnector coreConnector;

    protected CoreSettings settings;
    protected TerminalConfiguration terminalConfiguration;

    private boolean debug;

    /**
     * Terminal class constructor.
     */
    Terminal() {
        // The no-argument form builds a fully wired terminal with a queue and a connector.
        this(false);
    }

    /**
     * When notInit is true, no controller or connector is created.
     */
    Terminal(boolean notInit) {
        // With notInit true, controller and coreConnector stay null. initialize then skips
        // retrieveSettings, and setDebug and registerUserListeners need a terminal built the other
        // way.
        if (!notInit) {
            controller = new EventQueue();
            // Events sent through the Dispatcher from this class are delivered by this queue.
            Dispatcher.getInstance().setController(controller);

            coreConnector = new ServerConnector();

            // Both registrations must come after the queue is created, because they call
            // registerListener on controller.
            registerConnectorHandlers(coreConnector);
            registerRequestHandlers(this);
        }
    }

    /**
     * Receives asynchronous notifications from other classes.
     *
     * @param event
     */
    @Override
    void handle(Event event) {
        // Settings replies come in two shapes, told apart by payload key: a full configuration or
        // an update acknowledgement. A payload with neither key is ignored.
        if (event.getType().equals(EventType.SETTINGS_RETRIEVED)) {
            if (event.getPayload().containsKey("terminalConfiguration")) {
                TerminalConfiguration terminalConfiguration = (TerminalConfiguration) event.getPayload().get("terminalConfiguration");

                settings = new CoreSettings();
                settings.applyTaxes(terminalConfiguration.getTerminalTaxes());
                settings.applyTips(terminalConfiguration.getTerminalTips());
                // Takes the first listed currency. An empty currency list throws here, before any
                // settings are published.
                currency = terminalConfiguration.getCurrencies().getCurrency().get(0);
                settings.setCurrency(currency);
                // The regex splits on commas and any whitespace around them, giving three feature
                // names.
                settings.setFeatures(Arrays.asList("allowTax,allowKeyed,allowUnreferencedRefund".split("\\s*,\\s*")));

                // The configuration is stored before the parsed-settings event is sent, so it is
                // already in place when that event goes out.
                setTerminalConfiguration(terminalConfiguration);

                Dispatcher.getInstance().sendEventWithValue(EventType.SETINGS_RETRIEVED_AND_PARSED, "settings", settings);
            } else if (event.getPayload().containsKey("terminalUpdateResponse")) {
                Dispatcher.getInstance().sendEventWithValue(EventType.USER_MESSAGES, "message", CoreMessage.SETTINGS_UPDATE_SUCCESSFUL);
            }

        } else if (event.getType().equals(EventType.DO_SALE)) {
            CoreSale coreSale = (CoreSale) event.getPayload().get("coreSale");
            Sale sale = buildSale(coreSale);

            // if device present launch a composite event else a simple sale event.
            if (!this.device.equals(DeviceEnum.NODEVICE)) {
                // With a reader attached, the sale goes out as REQUEST_CARD. The contactless key
                // is only put when the flag is true, so listeners find it absent rather than
                // false.
                HashMap<String, Object> map = new HashMap<>();
                map.put("sale", sale);
                if (coreSale.getContactlessTransaction()) {
                    map.put("contactLess", coreSale.getContactlessTransaction());
                }
                Dispatcher.getInstance().sendEventWithMap(EventType.REQUEST_CARD, map);
            } else
                Dispatcher.getInstance().sendEventWithValue(EventType.SALE, "sale", sale);

        } else if (event.getType().equals(EventType.UPDATE_REQUEST)) {
            // Another component supplies a partly built TransactionUpdate, which must carry an
            // Account. The Account gets this terminal's id and the request gets the secret before
            // it is forwarded as UPDATE_TRANSACTION.
            TransactionUpdate updateRequest = (TransactionUpdate) event.getPayload().get("updateRequest");
            updateRequest.getAccount().setTerminalId(getTerminalId());
            updateRequest.setSecret(getSecret());
            Dispatcher.getInstance().sendEventWithValue(EventType.UPDATE_TRANSACTION, "updateRequest", updateRequest);
        }
    }

    /**
     * Initializes the terminal object.
     */
    void initialize(String terminalId, String secret) {
        // The terminal type is fixed to CHP here, overwriting any earlier setTerminalType.
        // Settings are requested only when the queue exists.
        setTerminalId(terminalId);
        this.secret = secret;
        this.terminalType = TerminalType.CHP;
        if (controller != null)
            retrieveSettings();
    }

    /**
     * Retrieves settings from the server.
     */
    public void retrieveSettings() {
        // Builds its own Account with CHP, whatever the terminalType field holds. The reply
        // arrives as SETTINGS_RETRIEVED and is processed in handle.
        ConfigurationRequest configuration = new ConfigurationRequest();
        Account account = new Account();
        account.setTerminalId(getTerminalId());
        account.setTerminalType(TerminalType.CHP);
        configuration.setAccount(account);
        configuration.setSecret(getSecret());
        Dispatcher.getInstance().sendEventWithValue(EventType.RETRIEVE_SETTINGS, "settings", configuration);
    }

    /**
     * Dispatches a sale transaction.
     *
     * @param coreSale
     */
    public CoreSaleResponse processSale(CoreSale coreSale) {
        // Only queues DO_SALE. The Sale is built later in handle, and this method returns null
        // without waiting for any result.
        Dispatcher.getInstance().sendEventWithValue(EventType.DO_SALE, "coreSale",
                coreSale);

        return null;
    }

    /**
     * Builds a generic request to be sent to server.
     *
     * @param sale
     * @return
     */
    Sale buildSale(CoreSale sale) {
        Sale serviceSale = new Sale();
        Amount amount = new Amount();
        // The currency must already be set. The Amount receives the same constant the terminal
        // holds.
        amount.setCurrency(Currency.valueOf(getCurrency().name()));
        // setScale(2) with no rounding mode throws ArithmeticException when digits past the second
        // decimal are nonzero, for example 10.005. A value of 10.5 becomes 10.50.
        amount.setAmount(sale.getAmount().setScale(2));
        serviceSale.setAmount(amount);

        // A missing order id is replaced by a time-derived one from generateOrderId.
        if (sale.getOrderId() != null)
            serviceSale.setOrderId(sale.getOrderId());
        else
            serviceSale.setOrderId(generateOrderId());

        Account account = new Account();
        account.setTerminalId(getTerminalId());
        account.setTerminalType(getTerminalType());
        serviceSale.setAccount(account);
        serviceSale.setSecret(getSecret());

        if (sale.getAutoReady() != null)
            serviceSale.setAutoReady(sale.getAutoReady());

        // Keeps base plus tax, so a percentage tip is taken on the taxed total.
        BigDecimal amountWithTaxes = sale.getAmount();
        if (sale.getTax() != null) {
            Tax tax = new Tax();
            tax.setName(sale.getTax().getName());
            tax.setPercentage(sale.getTax().getPercentage());
            tax.setCurrency(Currency.valueOf(getCurrency().name()));
            // percentOf rounds to cents half-even: 8.25 percent of 10.00 is 0.825, which gives
            // 0.82. The same value is added to amountWithTaxes, giving 10.82, and applyTax adds it
            // to the sale amount.
            tax.setAmount(BigDecimal.valueOf(percentOf(sale.getTax().getPercentage(), sale.getAmount())));
            amountWithTaxes = BigDecimal.valueOf(amountWithTaxes.doubleValue() + percentOf(sale.getTax().getPercentage(), sale.getAmount()));
            applyTax(serviceSale, tax);
        }

        if (sale.getTip() != null) {
            Tip tip = new Tip();
            // If both a percentage and an amount are given, the amount branch runs second and
            // replaces the percentage result. getTipType must be non-null in either branch, since
            // toString is called on it.
            if (sale.getTip().getPercentage() != null) {
                tip.setPercentage(sale.getTip().getPercentage());
                // For a 15 percent tip on 10.82, 162.30/100 = 1.623, which rounds to 1.62. With a
                // FIXED_AMOUNT type, the percentage value itself becomes the amount.
                tip.setAmount(BigDecimal.valueOf(calcTipAmount(amountWithTaxes, sale.getTip().getPercentage(), sale.getTip().getTipType().toString())));
            }
            if (sale.getTip().getAmount() != null) {
                tip.setAmount(BigDecimal.valueOf(calcTipAmount(amountWithTaxes, sale.getTip().getAmount(), sale.getTip().getTipType().toString())));
            }

            tip.setTipType(sale.getTip().getTipType());
            tip.setCurrency(Currency.valueOf(getCurrency().name()));
            // applyTip adds the tip amount, when one is set, to the sale amount: 10.82 + 1.62 =
            // 12.44.
            applyTip(serviceSale, tip);
        }

        // The payment kind is chosen in order. A KSN plus encrypted track data means swipe. A KSN
        // plus non-empty EMV tags or a TLV string means EMV. Anything else is sent as a keyed
        // card.
        if (sale.getKsn() != null && sale.getEncryptedTrackData() != null)
            applySwipePayment(sale, serviceSale);
        else if (sale.getKsn() != null && ((sale.getEmvTags() != null && !sale.getEmvTags().isEmpty()) || (sale.getTlvString() != null)))
            applyEmvPayment(sale, serviceSale);
        else { // keyed payment
            PaymentMethod paymentMethod = new PaymentMethod();
            KeyedCard keyedCard = new KeyedCard();
            keyedCard.setCardHolderName(sale.getCardHolderName());
            // The keyed card number is taken from the masked card number field.
            keyedCard.setCardNumber(sale.getMaskedCardNumber());
            keyedCard.setCvv(sale.getCardCvv());
            keyedCard.setCardType(sale.getCardType());
            keyedCard.setExpiryDate(sale.getExpiryDate());
            paymentMethod.setKeyedCard(keyedCard);
            serviceSale.setPaymentMethod(paymentMethod);
            serviceSale.setCardHolderName(sale.getCardHolderName());
            serviceSale.setMaskedPan(sale.getMaskedCardNumber());
            serviceSale.setTransactionType("keyed");
        }

        return serviceSale;
    }

    private void applyEmvPayment(CoreSale sale, Sale serviceSale) {
        // The PaymentMethod is attached first and filled afterwards. Tags take precedence over the
        // TLV string when both are present.
        PaymentMethod paymentMethod = new PaymentMethod();
        serviceSale.setPaymentMethod(paymentMethod);

        if (sale.getEmvTags() != null && !sale.getEmvTags().isEmpty()) {
            Emv emvPayment = new Emv();
            paymentMethod.setEmv(emvPayment);

            SerializableList<EmvTag> emvTagSerializableList = new SerializableList<EmvTag>();

            for (Map.Entry<String, String> pair : sale.getEmvTags().entrySet()) {
                EmvTag tag = new EmvTag();
                // Tag keys are uppercased and values pass unchanged. List order follows the map's
                // iteration order.
                tag.setHex(pair.getKey().toUpperCase());
                tag.setValue(pair.getValue());
                emvTagSerializableList.add(tag);
            }

            emvPayment.setCardType(sale.getCardType());
            emvPayment.setEmvTags(emvTagSerializableList);
            emvPayment.setKsn(sale.getKsn());
        } else if (sale.getTlvString() != null) {
            EmvTlv emvTlv = new EmvTlv();
            paymentMethod.setEmvTlv(emvTlv);
            emvTlv.setTlvString(sale.getTlvString());
            emvTlv.setCardType(sale.getCardType());
            emvTlv.setKsn(sale.getKsn());
        }
        serviceSale.setCardHolderName(sale.getCardHolderName());
        serviceSale.setExpiryDate(sale.getExpiryDate());
        serviceSale.setMaskedPan(sale.getMaskedCardNumber());
        // Every EMV sale is labelled emvPin, whether it was built from tags or from TLV.
        serviceSale.setTransactionType("emvPin");

        if (sale.getSignature() != null) {
            // The signature has to be encoded before getSignature is read, or the customer gets no
            // encoded value.
            sale.getSignature().encodeSignature();
            Customer customer = new Customer();
            serviceSale.setCustomer(customer);
            customer.setSignature(sale.getSignature().getSignature());
        }
    }

    private void applySwipePayment(CoreSale sale, Sale serviceSale) {
        // getKsn is non-null here because buildSale checked it before choosing this path.
        TrackData trackData = new TrackData();
        PaymentMethod paymentMethod = new PaymentMethod();
        paymentMethod.setTrack2(trackData);
        trackData.setKsn(sale.getKsn().toUpperCase());
        // Every swipe sale carries the fallback flag set to true.
        trackData.setFallback((true));
        trackData.setCardHolderName(sale.getCardHolderName());
        trackData.setEncryptedData(sale.getEncryptedTrackData());
        trackData.setCardType(sale.getCardType());
        serviceSale.setPaymentMethod(paymentMethod);
        serviceSale.setExpiryDate(sale.getExpiryDate());
        serviceSale.setCardHolderName(sale.getCardHolderName());
        serviceSale.setMaskedPan(sale.getMaskedCardNumber());
        serviceSale.setTransactionType("swipeSig");

        if (sale.getSignature() != null) {
            // Encoded before reading, the same order as in the EMV path.
            sale.getSignature().encodeSignature();
            Customer customer = new Customer();
            serviceSale.setCustomer(customer);
            customer.setSignature(sale.getSignature().getSignature());
        }
    }

    private double percentOf(BigDecimal percentage, BigDecimal amount) {
        // Multiplies before dividing and rounds once, to two places half-even, returning a double.
        // For example, 5 × 19.99 = 99.95, and 99.95/100 = 0.9995 rounds to 1.00.
        return percentage.multiply(amount).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).doubleValue();
    }

    private double calcTipAmount(BigDecimal totalPrice, BigDecimal tip, String type) {
        Double amount;
        // The type string is the tip type's toString. Only FIXED_AMOUNT uses the tip as given. Any
        // other type treats it as a percentage of totalPrice, with the same rounding as percentOf.
        if (type.equals("FIXED_AMOUNT"))
            amount = tip.doubleValue();
        else
            amount = tip.multiply(totalPrice).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN).doubleValue();
        return amount;
    }

    /**
     * Dispatches a refund transaction.
     *
     * @param coreRefund
     */
    public void processRefund(CoreRefund coreRefund) {
        // A referenced refund identifies the original sale by uniqueRef. Its amount is passed
        // through without rescaling.
        Refund refund = new Refund();

        if (coreRefund.getAutoReady() != null)
            refund.setAutoReady(coreRefund.getAutoReady());
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(getCurrency().name()));
        amount.setAmount(coreRefund.getAmount());
        refund.setAmount(amount);

        Account account = new Account();
        account.setTerminalId(getTerminalId());
        account.setTerminalType(getTerminalType());
        refund.setAccount(account);
        refund.setSecret(getSecret());

        // The token travels beside the refund in the map. Both refund kinds go out on the same
        // REFUND event.
        HashMap<String, Object> map = new HashMap<>();
        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);
        RefundReferenced refundReferenced = new RefundReferenced();
        refundReferenced.setUniqueRef(coreRefund.getUniqueRef());
        refundReferenced.setReason(coreRefund.getReason());
        refundMethod.setReferenced(refundReferenced);
        map.put("refund", refund);
        map.put("token", getToken());

        Dispatcher.getInstance().sendEventWithMap(EventType.REFUND, map);
    }

    /**
     * Process an unreferenced refund transaction.
     *
     * @param coreUnreferencedRefund
     */
    public void processUnreferencedRefund(CoreUnreferencedRefund coreUnreferencedRefund) {
        // An unreferenced refund carries full card details instead of a reference. It gets a
        // generated order id when none is given.
        Refund refund = new Refund();
        if (coreUnreferencedRefund.getAutoReady() != null)
            refund.setAutoReady(coreUnreferencedRefund.getAutoReady());
        Amount amount = new Amount();
        amount.setCurrency(Currency.valueOf(getCurrency().name()));
        amount.setAmount(coreUnreferencedRefund.getAmount());
        refund.setAmount(amount);

        Account account = new Account();
        account.setTerminalId(getTerminalId());
        account.setTerminalType(getTerminalType());
        refund.setAccount(account);
        refund.setSecret(getSecret());

        RefundMethod refundMethod = new RefundMethod();
        refund.setRefundMethod(refundMethod);
        RefundUnreferenced refundUnreferenced = new RefundUnreferenced();
        refundUnreferenced.setReason(coreUnreferencedRefund.getReason());
        if (coreUnreferencedRefund.getOrderId() != null)
            refundUnreferenced.setOrderId(coreUnreferencedRefund.getOrderId());
        else
            refundUnreferenced.setOrderId(generateOrderId());

        CardDetails cardDetails = new CardDetails();
        cardDetails.setExpiryDate(coreUnreferencedRefund.getExpiryDate());
        cardDetails.setCardHolderName(coreUnreferencedRefund.getCardHolderName());
        cardDetails.setCardType(coreUnreferencedRefund.getCardType());
        // Uses the card number as given, whereas keyed sales take the masked number.
        cardDetails.setCardNumber(coreUnreferencedRefund.getCardNumber());

        refundUnreferenced.setCardDetails(cardDetails);
        refundMethod.setUnreferenced(refundUnreferenced);
        HashMap<String, Object> map = new HashMap<>();
        map.put("refund", refund);
        map.put("token", getToken());

        Dispatcher.getInstance().sendEventWithMap(EventType.REFUND, map);
    }

    /**
     * Update up a terminal current settings.
     *
     * @param coreTerminalUpdate
     */
    public void updateSettings(CoreTerminalUpdate coreTerminalUpdate) {
        // All three setting lists are always attached, left empty when the caller supplied none.
        TerminalUpdate terminalUpdate = new TerminalUpdate();
        fillTerminalUpdate(terminalUpdate, coreTerminalUpdate);

        Account account = new Account();
        // The type is fixed to CHP, as in the other account-only requests.
        account.setTerminalType(TerminalType.CHP);
        account.setTerminalId(getTerminalId());
        terminalUpdate.setAccount(account);
        terminalUpdate.setSecret(getSecret());
        HashMap<String, Object> map = new HashMap<>();

        map.put("updateTerminal", terminalUpdate);

        map.put("token", getToken());

        Dispatcher.getInstance().sendEventWithMap(EventType.TERMINAL_UPDATE, map);
    }

    private void fillTerminalUpdate(TerminalUpdate terminalUpdate, CoreTerminalUpdate coreTerminalUpdate) {
        // Create objects.
        TerminalUpdate$SettingCreate settingCreate = new TerminalUpdate$SettingCreate();
        TerminalUpdate$SettingUpdate settingUpdate = new TerminalUpdate$SettingUpdate();
        TerminalUpdate$SettingDelete settingDelete = new TerminalUpdate$SettingDelete();

        // Fill objects.
        fillSettings(settingCreate, coreTerminalUpdate.getSettingCreate());
        fillSettings(settingUpdate, coreTerminalUpdate.getSettingUpdate());
        fillSettings(settingDelete, coreTerminalUpdate.getSettingDelete());

        // Add created objects to terminalUpdate.
        terminalUpdate.setSettingCreate(settingCreate);
        terminalUpdate.setSettingUpdate(settingUpdate);
        terminalUpdate.setSettingDelete(settingDelete);
    }

    /**
     * object must be one of the three TerminalUpdate containers. Anything other than SettingCreate
     * or SettingUpdate is cast to SettingDelete, so any other type throws ClassCastException. A
     * null list adds nothing.
     */
    private void fillSettings(Object object, ArrayList<CoreSetting> coreSettings) {
        if (coreSettings == null)
            return;

        for (CoreSetting coreSetting : coreSettings) {
            // Both holders are created on each pass, but only the one matching the container is
            // used.
            TaxOrTip taxOrTip = new TaxOrTip();
            TaxOrTipUid taxOrTipUid = new TaxOrTipUid();
            boolean isTaxOrTipUid = false;

            // Add TaxOrTip to SettingCreate/SettingUpdate or TaxOrTipUid to SettingDelete.
            if (object instanceof TerminalUpdate$SettingCreate) {
                ((TerminalUpdate$SettingCreate) object).add(taxOrTip);
            } else if (object instanceof TerminalUpdate$SettingUpdate) {
                ((TerminalUpdate$SettingUpdate) object).add(taxOrTip);
            } else {
                ((TerminalUpdate$SettingDelete) object).add(taxOrTipUid);
                // Delete entries carry only the uid, so the branches below fill taxOrTipUid rather
                // than a full tax or tip.
                isTaxOrTipUid = true;
            }

            // The entry is already in the container, so a setting that is neither CoreTax nor
            // CoreTip leaves an empty entry behind.
            if (coreSetting instanceof CoreTax) {
                CoreTax coreTax = (CoreTax) coreSetting;
                if (!isTaxOrTipUid) {
                    TerminalTax terminalTax = new TerminalTax();
                    terminalTax.setPercentage(coreTax.getPercentage());
                    terminalTax.setName(coreTax.getName());

                    // The uid is copied only when present, so a missing uid stays unset on the
                    // outgoing tax.
                    if (coreTax.getUid() != null)
                        terminalTax.setUid(coreTax.getUid());

                    taxOrTip.setTax(terminalTax);
                } else
                    taxOrTipUid.setTax(coreTax.getUid());

            } else if (coreSetting instanceof CoreTip) {
                CoreTip coreTip = (CoreTip) coreSetting;
                if (!isTaxOrTipUid) {
                    TerminalTip terminalTip = new TerminalTip();
                    // Only percentage, type and uid are copied here. TerminalTip's amount field is
                    // not filled.
                    terminalTip.setPercentage(coreTip.getPercentage());

                    terminalTip.setTipType(coreTip.getTipType());

                    if (coreTip.getUid() != null)
                        terminalTip.setUid(coreTip.getUid());

                    taxOrTip.setTip(terminalTip);
                } else
                    taxOrTipUid.setTip(coreTip.getUid());
            }
        }
    }

    /**
     * Requests the list of transactions; needs an authentication token.
     */
    public void getTransactions() {
        // Without a token the request is never sent. ERROR_PERM with the authentication error goes
        // to the client instead.
        if (getToken() != null) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("token", getToken());
            map.put("terminalId", getTerminalId());
            Dispatcher.getInstance().sendEventWithMap(EventType.LIST_TRANSACTIONS, map);
        } else
            Dispatcher.getInstance().sendEventWithValue(EventType.ERROR_PERM, "error",
                    CoreError.ERROR_AUTHENTICATION_TOKEN);
    }

    private String generateOrderId() {
        // Date.getTime milliseconds are narrowed to int, which keeps only the low 32 bits, so
        // values cycle as the clock advances and can be negative. The value is written in base 36,
        // the minus sign is removed and letters are uppercased, giving at most six characters.
        return Integer.toString((int)new Date().getTime(), 36).replaceAll("-", "").toUpperCase();
    }

    /**
     * Requests a secured URL for the given schema.
     *
     * @param schema
     */
    public void requestSecuredUrl(String schema) {
        // Needs no token. The connector receives the credentials and the schema on LOGIN_REQUIRED.
        AuthenticationRequest authenticationRequest = new AuthenticationRequest();

        Account account = new Account();
        account.setTerminalId(getTerminalId());
        account.setTerminalType(TerminalType.CHP);
        authenticationRequest.setAccount(account);
        authenticationRequest.setSecret(getSecret());

        HashMap<String, Object> map = new HashMap<>();
        map.put("authentication", authenticationRequest);
        map.put("schema", schema);

        Dispatcher.getInstance().sendEventWithMap(EventType.LOGIN_REQUIRED, map);
    }

    /**
     * Update the customers details after a transaction.
     *
     * @param coreUpdate
     */
    public void updateTransaction(CoreUpdate coreUpdate) {
        TransactionUpdate updateRequest = new TransactionUpdate();
        Account account = new Account();
        account.setTerminalId(terminalId);
        account.setTerminalType(TerminalType.CHP);
        updateRequest.setAccount(account);
        updateRequest.setUniqueRef(coreUpdate.getUniqueRef());

        CustomerDetails customerDetails = new CustomerDetails();
        // getEmail and getMobile must be non-null. An empty string leaves that contact field
        // unset.
        if (!coreUpdate.getEmail().isEmpty())
            customerDetails.setEMail(coreUpdate.getEmail());
        if (!coreUpdate.getMobile().isEmpty())
            customerDetails.setMobileNumber(coreUpdate.getMobile());

        updateRequest.setCustomerDetails(customerDetails);
        updateRequest.setSecret(getSecret());

        Dispatcher.getInstance().sendEventWithValue(EventType.UPDATE_TRANSACTION, "updateRequest",
                updateRequest);
    }

    /**
     * The terminal itself handles these internal events; registerConnectorHandlers sends the
     * outbound requests to the server connector.
     */
    private void registerRequestHandlers(EventHandler terminal) {
        controller.registerListener(EventType.SETTINGS_RETRIEVED, terminal);
        // ERROR_PERM reaches handle as well, but matches no branch there, so the terminal ignores
        // it.
        controller.registerListener(EventType.ERROR_PERM, terminal);
        controller.registerListener(EventType.DO_SALE, terminal);
        controller.registerListener(EventType.UPDATE_REQUEST, terminal);
    }

    private void registerConnectorHandlers(EventHandler coreConnector) {
        // Every event that needs a server round trip is routed to the connector.
        controller.registerListener(EventType.SALE, coreConnector);
        controller.registerListener(EventType.REFUND, coreConnector);
        controller.registerListener(EventType.LOGIN_REQUIRED, coreConnector);
        controller.registerListener(EventType.LIST_TRANSACTIONS, coreConnector);
        controller.registerListener(EventType.RETRIEVE_SETTINGS, coreConnector);
        controller.registerListener(EventType.UPDATE_TRANSACTION, coreConnector);
        controller.registerListener(EventType.TERMINAL_UPDATE, coreConnector);
    }

    protected void registerUserListeners(ListenerHandler coreClient) {
        // The client receives results, messages and device events. This needs a terminal built
        // with notInit false, since controller is used directly.
        controller.registerListener(EventType.USER_MESSAGES, coreClient);
        controller.registerListener(EventType.SALE_RETRIEVED, coreClient);
        controller.registerListener(EventType.SIGNATURE_REQUIRED, coreClient);
        controller.registerListener(EventType.LOGIN_URL_RETRIEVED, coreClient);
        controller.registerListener(EventType.TRANSACTIONS_RETRIEVED, coreClient);
        controller.registerListener(EventType.REFUND_RETRIEVED, coreClient);
        controller.registerListener(EventType.ERROR_PERM, coreClient);
        controller.registerListener(EventType.SETINGS_RETRIEVED_AND_PARSED, coreClient);
        controller.registerListener(EventType.DEVICE_CONNECTED, coreClient);
        controller.registerListener(EventType.DEVICE_DISCONNECTED, coreClient);
        controller.registerListener(EventType.ERROR_DEVICE, coreClient);
        controller.registerListener(EventType.SELECT_APPLICATION_REQUIRED, coreClient);
    }

    /**
     * Applies a tax to the sale
     *
     * @param sale
     * @param t
     */
    private void applyTax(Sale sale, Tax t) {
        // Each call creates a fresh Taxes holder with the one tax, replacing any earlier one on
        // the sale. The loop sums it onto the base, so 10.00 plus 0.82 gives 10.82.
        BigDecimal amount = sale.getAmount().getAmount();

        Sale$Taxes taxes = new Sale$Taxes();
        taxes.addTax(t);

        for (JsonRecord tax : taxes.getTax())
            amount = amount.add(((Tax) tax).getAmount());
        sale.setTaxes(taxes);
        sale.getAmount().setAmount(amount);
    }

    /**
     * Applies a tip to the sale
     *
     * @param sale
     */
    private void applyTip(Sale sale, Tip tip) {
        // Replaces the sale's tip and adds its amount only when one was computed. A tip with
        // neither percentage nor amount leaves the total unchanged.
        BigDecimal amount = sale.getAmount().getAmount();

        sale.setTip(tip);

        if (sale.getTip().getAmount() != null)
            amount = amount.add(tip.getAmount());

        sale.getAmount().setAmount(amount);
    }

    /**
     * setter for terminal Id
     *
     * @param terminalId
     */
    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    /**
     * getter for terminal Id
     *
     * @return String
     */
    public String getTerminalId() {
        return terminalId;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * Getter for the Secret
     *
     * @return String
     */
    public String getSecret() {
        return secret;
    }

    /**
     * Setter for the currency.
     *
     * @param currency
     */
    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    /**
     * Returns the Terminal Currency
     *
     * @return Currency the terminal currency
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * Setter for Terminal Type
     *
     * @param terminalType
     */
    public void setTerminalType(TerminalType terminalType) {
        this.terminalType = terminalType;
    }

    /**
     * Returns the Terminal Type.
     *
     * @return TerminalType
     */
    public TerminalType getTerminalType() {
        return terminalType;
    }

    /**
     * Setter for device type.
     *
     * @param deviceEnum
     */
    void setDevice(DeviceEnum deviceEnum) {
        this.device = deviceEnum;
    }

    /**
     * Setter for the Authentication token.
     *
     * @param token
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Getter for the Authentication token.
     *
     * @return String
     */
    public String getToken() {
        return token;
    }

    /**
     * Getter for the Terminal Configuration
     *
     * @return TerminalConfiguration
     */
    TerminalConfiguration getTerminalConfiguration() {
        return terminalConfiguration;
    }

    /**
     * Setter for the Terminal Configuration
     *
     * @param terminalConfiguration
     */
    void setTerminalConfiguration(TerminalConfiguration terminalConfiguration) {
        this.terminalConfiguration = terminalConfiguration;
    }

    /**
     * Cancels a transaction
     */
    public void cancelTransaction() {
        // Sends the event with no payload.
        Dispatcher.getInstance().sendEvent(EventType.CANCEL_TRANSACTION);
    }

    /**
     * Enable / Disable debug mode
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
        // coreConnector exists only for terminals built with notInit false. The flag also switches
        // the connector's test mode and the shared logger.
        coreConnector.setTestMode(debug);
        this.debug = debug;
        CoreLogger.getInstance().setDebug(debug);
    }

    /**
     * @return True if the system is in debug mode. False In contrary
     */
    public boolean isDebug() {
        return debug;
    }

    public String getSdkVersion() {
        // Returns a constant. Nothing is read at run time.
        return "corepay-0.92.a";
    }
}
