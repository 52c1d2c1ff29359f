package com.elvevo.example;

import android.app.Activity;

import com.elvevo.core.AndroidTerminal;
import com.elvevo.core.CoreDeviceError;
import com.elvevo.core.CoreMessage;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.DeviceEnum;
import com.elvevo.stubs.MerchantServer;

import net.galravan.stubs.JackSwiper;

import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part for the Rambler audio-jack reader: the stand-in swiper is plugged into the
 * jack, AndroidTerminal connects it, two cards are swiped for two sales against the merchant-server
 * stand-in, and one swipe picks up noise on the line, which the reader's decoder rejects.
 */
@RunWith(RobolectricTestRunner.class)
public class RamblerExample extends TerminalHost {
    /**
     * Waits for the CARD_SWIPE prompt before swiping, then signs.
     */
    private void swipedSale(AndroidTerminal terminal, JackSwiper swiper, String amount, String pan, String name, String expiry) throws InterruptedException {
        terminal.processSale(new CoreSale(new BigDecimal(amount)));
        await(CoreMessage.CARD_SWIPE);
        swiper.swipe(pan, name, expiry);
        sign();
    }

    @Test
    public void run() throws Exception {
        MerchantServer server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            JackSwiper swiper = new JackSwiper(activity, "FFFF9876543210E00001");
            // Plugged into the jack before the terminal is created and the reader requested.
            swiper.plugIn();
            AndroidTerminal terminal = new AndroidTerminal(listener);
            terminal.initWithConfiguration(activity, "2000101", "demo-secret-2000101");
            await(CoreSettings.class);
            terminal.initDevice(DeviceEnum.RAMBLER);
            // The reader must be connected before its info is asked for.
            await(DeviceEnum.RAMBLER);
            System.out.println("getDeviceInfo: " + terminal.getDeviceInfo());

            swipedSale(terminal, swiper, "12.50", "4761739001010119", "DOE/JANE", "1228");
            // The mistake: this swipe picks up noise on the line, its check byte fails and the
            // reader's decoder rejects it -> onDeviceError TRANSACTION_ERROR; the sale is run again.
            terminal.processSale(new CoreSale(new BigDecimal("8.00")));
            await(CoreMessage.CARD_SWIPE);
            swiper.swipeNoisy("5413330089020011", "ROE/RICHARD", "0627");
            // The error must arrive before the sale is run again with the same card details.
            await(CoreDeviceError.TRANSACTION_ERROR);
            swipedSale(terminal, swiper, "8.00", "5413330089020011", "ROE/RICHARD", "0627");

            terminal.releaseResources();
            // Awaited again to see the reader let go.
            await(DeviceEnum.RAMBLER);
        } finally {
            server.stop();
        }
    }
}
