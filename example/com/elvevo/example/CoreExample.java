package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvevo.core.AndroidTerminal;
import com.elvevo.core.CoreRefund;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreTax;
import com.elvevo.core.CoreTerminalUpdate;
import com.elvevo.core.CoreTip;
import com.elvevo.core.CoreUnreferencedRefund;
import com.elvevo.core.CoreUpdate;
import com.elvevo.core.DeviceEnum;
import com.elvevo.stubs.MerchantServer;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part for com.elvevo.core: starts the merchant-server stand-in, points the SDK at
 * it, and runs each AndroidTerminal job, printing every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExample extends TerminalHost {
    /** Callbacks come on this (the main) thread's looper: run it until the next one arrives. */
    private Object next() throws InterruptedException {
        // Polls at most 400 rounds of 50 ms, about 20 s, and idles the main looper so queued
        // callbacks can run; it stops as soon as a result is present.
        for (int i = 0; i < 400 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Takes the head of the list, so results are consumed in list order.
        return results.remove(0);
    }

    @Test
    public void run() throws Exception {
        MerchantServer server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        try {
            AndroidTerminal terminal = new AndroidTerminal(listener);
            terminal.initWithConfiguration(RuntimeEnvironment.getApplication(), "2000101", "demo-secret-2000101");
            // The mistake: a reader is asked for before the settings have arrived -> SETTINGS_MISSING.
            terminal.initDevice(DeviceEnum.WALKER);
            // Discards the first result, which the early initDevice call produces; the settings
            // arrive as the second.
            next();
            CoreSettings settings = (CoreSettings) next();
            System.out.println("listSupportedDevices: " + terminal.listSupportedDevices());

            CoreSale sale = new CoreSale(new BigDecimal("19.99"));
            // The tax and the tip are the first entries of the lists in the settings just
            // received.
            sale.addTax((CoreTax) settings.getTaxList().get(0));
            sale.setTip((CoreTip) settings.getTipList().get(0));
            sale.setCardHolderName("A Buyer");
            sale.setMaskedCardNumber("4111111111111111");
            sale.setCardCvv("123");
            sale.setCardType("VISA");
            sale.setExpiryDate("1230");
            terminal.processSale(sale);
            // The sale's unique reference is kept because the referenced refund and the
            // transaction update below both name it.
            String uniqueRef = ((CoreSaleResponse) next()).getUniqueRef();

            // Refunds, lists and settings updates need a token: the host app opens the login URL.
            terminal.requestSecuredUrl("myapp://done");
            terminal.setToken(MerchantServer.authenticate((String) next()));

            CoreRefund refund = new CoreRefund(new BigDecimal("5.00"));
            refund.setUniqueRef(uniqueRef);
            refund.setReason("returned item");
            terminal.processRefund(refund);
            // Each of these reads takes that job's one result without looking at it.
            next();
            CoreUnreferencedRefund unreferenced = new CoreUnreferencedRefund(new BigDecimal("3.00"));
            unreferenced.setReason("goodwill");
            unreferenced.setCardHolderName("A Buyer");
            unreferenced.setCardNumber("5500000000000004");
            unreferenced.setCardType("MASTERCARD");
            unreferenced.setExpiryDate("1230");
            terminal.processUnreferencedRefund(unreferenced);
            next();

            terminal.getTransactions();
            next();
            CoreUpdate update = new CoreUpdate(uniqueRef);
            update.setEmail("buyer@example.com");
            terminal.updateTransaction(update);
            next();
            CoreTax cityTax = new CoreTax();
            cityTax.setName("City tax");
            cityTax.setPercentage(new BigDecimal("1.25"));
            CoreTerminalUpdate settingsUpdate = new CoreTerminalUpdate();
            settingsUpdate.addSettingCreate(cityTax);
            terminal.updateSettings(settingsUpdate);
            next();
        } finally {
            server.stop();
        }
    }
}
