package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.elvevo.core.AndroidTerminal;
import com.elvevo.core.CoreAPIListener;
import com.elvevo.core.CoreDeviceError;
import com.elvevo.core.CoreError;
import com.elvevo.core.CoreMessage;
import com.elvevo.core.CoreRefundResponse;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSaleResponse;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.CoreSignature;
import com.elvevo.core.CoreTransactions;
import com.elvevo.core.DeviceEnum;
import com.elvevo.stubs.MerchantServer;

import net.galravan.stubs.JackSwiper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
public class RamblerExample {
    private final List<Object> results = new CopyOnWriteArrayList<>();

    private final CoreAPIListener listener = new CoreAPIListener() {
        public void onMessage(CoreMessage message) { print("onMessage", message, message); }
        public void onSaleResponse(CoreSaleResponse r) { print("onSaleResponse", r.getAsJsonObject(), r); }
        public void onRefundResponse(CoreRefundResponse r) { print("onRefundResponse", r.getAsJsonObject(), r); }
        public void onLoginUrlRetrieved(String url) { print("onLoginUrlRetrieved", url, url); }
        public void onSignatureRequired(CoreSignature s) { print("onSignatureRequired", s, s); }
        public void onTransactionListResponse(CoreTransactions t) { print("onTransactionListResponse", t.getAsJsonObject(), t); }
        public void onSettingsRetrieved(CoreSettings s) { print("onSettingsRetrieved", s.getAsJsonObject(), s); }
        public void onDeviceConnected(DeviceEnum d, HashMap<String, String> info) { print("onDeviceConnected", d + " " + info, d); }
        public void onDeviceDisconnected(DeviceEnum d) { print("onDeviceDisconnected", d, d); }
        public void onError(CoreError e, String message) { print("onError", e + " " + message, e); }
        public void onDeviceError(CoreDeviceError e, String message) { print("onDeviceError", e + " " + message, e); }
        public void onSelectApplication(ArrayList<String> apps) { print("onSelectApplication", apps, apps); }
    };

    private void print(String callback, Object shown, Object value) {
        System.out.println(callback + ": " + shown);
        results.add(value);
    }

    /** Runs the main looper until a callback with this value (or of this class) arrives. */
    private Object await(Object wanted) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            while (!results.isEmpty()) {
                Object value = results.remove(0);
                if (wanted.equals(value) || wanted instanceof Class && ((Class<?>) wanted).isInstance(value)) return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + wanted);
    }

    private void swipedSale(AndroidTerminal terminal, JackSwiper swiper, String amount, String pan, String name, String expiry) throws InterruptedException {
        terminal.processSale(new CoreSale(new BigDecimal(amount)));
        await(CoreMessage.CARD_SWIPE);
        swiper.swipe(pan, name, expiry);
        CoreSignature signature = (CoreSignature) await(CoreSignature.class);
        signature.startTouch(20, 30);
        signature.moveTouch(80, 50);
        signature.upTouch();
        signature.submitSignature();
        await(CoreSaleResponse.class);
    }

    @Test
    public void run() throws Exception {
        MerchantServer server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            JackSwiper swiper = new JackSwiper(activity, "FFFF9876543210E00001");
            swiper.plugIn();
            AndroidTerminal terminal = new AndroidTerminal(listener);
            terminal.initWithConfiguration(activity, "2000101", "demo-secret-2000101");
            await(CoreSettings.class);
            terminal.initDevice(DeviceEnum.RAMBLER);
            await(DeviceEnum.RAMBLER);
            System.out.println("getDeviceInfo: " + terminal.getDeviceInfo());

            swipedSale(terminal, swiper, "12.50", "4761739001010119", "DOE/JANE", "1228");
            // The mistake: this swipe picks up noise on the line, its check byte fails and the
            // reader's decoder rejects it -> onDeviceError TRANSACTION_ERROR; the sale is run again.
            terminal.processSale(new CoreSale(new BigDecimal("8.00")));
            await(CoreMessage.CARD_SWIPE);
            swiper.swipeNoisy("5413330089020011", "ROE/RICHARD", "0627");
            await(CoreDeviceError.TRANSACTION_ERROR);
            swipedSale(terminal, swiper, "8.00", "5413330089020011", "ROE/RICHARD", "0627");

            terminal.releaseResources();
            await(DeviceEnum.RAMBLER);
        } finally {
            server.stop();
        }
    }
}
