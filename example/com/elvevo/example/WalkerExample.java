package com.elvevo.example;

import android.app.Activity;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.stubs.AudioJackReader;
import com.elvevo.core.AndroidTerminal;
import com.elvevo.core.CoreDeviceError;
import com.elvevo.core.CoreMessage;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.DeviceEnum;
import com.elvevo.stubs.MerchantServer;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part for the Walker audio-jack EMV reader: AndroidTerminal starts the Walker
 * plugin, the stand-in reader is plugged into the jack, a card is swiped for one sale and a chip
 * card with two applications is inserted for another (the app picks the application), both against
 * the merchant-server stand-in. One chip sale is started with an amount of 0.00, which the reader
 * SDK refuses (INPUT_INVALID) before the reader is asked anything.
 */
@RunWith(RobolectricTestRunner.class)
public class WalkerExample extends TerminalHost {
    /** Card number, cardholder name, expiry 2028-12-31, AID, country, cryptogram, CVM result. */
    private static final String CHIP = "5A0847617390010101195F20084A414E4520444F455F24032812314F07A00000000310109F1A0208409F260811223344556677889F34031E0300";
    @Test
    public void run() throws Exception {
        MerchantServer server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // (Robolectric only: the reader SDK's controller is one per process; drop one an earlier run left)
        EmvSwipeController.getInstance(activity, (EmvSwipeController.EmvSwipeControllerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {EmvSwipeController.EmvSwipeControllerListener.class}, (p, m, a) -> null))
                .deleteEmvSwipeController();
        AudioJackReader reader = new AudioJackReader();
        try {
            AndroidTerminal terminal = new AndroidTerminal(listener);
            terminal.initWithConfiguration(activity, "2000101", "demo-secret-2000101");
            // The settings coming back mark the end of init, and the device is initialised only
            // after that.
            await(CoreSettings.class);
            terminal.initDevice(DeviceEnum.WALKER);
            // The plugin first reports that no device is connected. The reader is plugged in only
            // after that, so the plugin is already listening.
            await(CoreMessage.DEVICE_NOT_CONNECTED);
            reader.plugIn(activity);
            // onDeviceConnected queues the DeviceEnum itself, so waiting for WALKER means the
            // reader is connected.
            await(DeviceEnum.WALKER);
            System.out.println("getDeviceInfo: " + terminal.getDeviceInfo());

            // a swiped card
            terminal.processSale(new CoreSale(new BigDecimal("12.50")));
            // The card is presented only once the reader asks for an insert or a swipe.
            await(CoreMessage.CARD_INSERT_SWIPE);
            reader.present(AudioJackReader.Card.swipe("B4761739001010119^DOE/JANE^28121011000", "4761739001010119=28121011000"));
            sign();

            // The mistake: a chip sale of 0.00; the reader SDK refuses the amount -> onDeviceError INPUT_INVALID.
            reader.present(AudioJackReader.Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT"));
            // The card is presented before this sale. Because the amount is refused before the
            // reader is asked, the card is still there for the next sale.
            terminal.processSale(new CoreSale(new BigDecimal("0.00")));
            await(CoreDeviceError.INPUT_INVALID);

            // the chip sale again, for 30.00: the app chooses the second application
            terminal.processSale(new CoreSale(new BigDecimal("30.00")));
            // onSelectApplication queues the ArrayList of labels, so it is matched by class.
            await(ArrayList.class);
            // Index 1 picks the second entry of that list.
            terminal.submitApplication(1);
            sign();

            terminal.releaseResources();
            // onDeviceDisconnected also queues WALKER, so this same value matches the disconnect.
            await(DeviceEnum.WALKER);
        } finally {
            // Runs even when an await throws, so the jack is emptied and the server stopped in
            // every case.
            reader.unplug(activity);
            server.stop();
        }
    }
}
