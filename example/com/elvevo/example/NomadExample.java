package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.bbpos.stubs.wisepad.WisePadStandIn;
import com.bbpos.wisepad.WisePadController;
import com.elvevo.core.AndroidTerminal;
import com.elvevo.core.CoreMessage;
import com.elvevo.core.CoreSale;
import com.elvevo.core.CoreSettings;
import com.elvevo.core.DeviceEnum;
import com.elvevo.stubs.MerchantServer;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host app's part for the Nomad plugin (the WisePad reader over Bluetooth LE): AndroidTerminal
 * scans for the stand-in WisePad by name and connects it, a chip card with two applications is sold
 * against the merchant-server stand-in (the cardholder picks one, signs, the reader approves with
 * the issuer's answer). The mistake: the next card is swiped although it has a chip; the plugin
 * refuses it and asks again, and the card is inserted. After the terminal lets go of the reader,
 * the app drives the controller itself for a few calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NomadExample extends TerminalHost {
    @Test
    public void run() throws Exception {
        MerchantServer server = new MerchantServer().start();
        System.setProperty("elvevo.server.url", server.url());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            // Reported before the terminal starts, so a Bluetooth LE scan can run on this device.
            shadowOf(activity.getPackageManager()).setSystemFeature("android.hardware.bluetooth_le", true);
            // The name must match the one passed to initDeviceWithBluetoothDeviceName. Advertising
            // starts before the scan.
            WisePadStandIn reader = new WisePadStandIn("WP 1234");
            reader.advertise("00:11:22:33:44:99");
            AndroidTerminal terminal = new AndroidTerminal(listener);
            terminal.initWithConfiguration(activity, "2000101", "demo-secret-2000101");
            // Settings come first, because asking for the reader before they arrive gives
            // SETTINGS_MISSING, as CoreExample shows.
            await(CoreSettings.class);
            terminal.initDeviceWithBluetoothDeviceName(DeviceEnum.NOMAD, "WP 1234");
            await(DeviceEnum.NOMAD);

            // Set before the sale. With two applications, the choice list (an ArrayList) is
            // awaited and answered with index 0.
            reader.applications = new String[] { "VISA CREDIT", "VISA DEBIT" };
            terminal.processSale(new CoreSale(new BigDecimal("12.34")));
            await(CoreMessage.CARD_INSERT_SWIPE);
            reader.insertCard();
            await(ArrayList.class);
            terminal.submitApplication(0);
            sign();
            System.out.println("getDeviceInfo: " + terminal.getDeviceInfo());

            // The mistake: a chip card (service code 201) is swiped. The plugin refuses the stripe
            // (CARD_REQUIRES_CHIP_READ), asks for the card again two seconds later, and it is inserted.
            reader.applications = new String[] { "VISA CREDIT" };
            terminal.processSale(new CoreSale(new BigDecimal("8.00")));
            await(CoreMessage.CARD_INSERT_SWIPE);
            reader.swipeCard();
            await(CoreMessage.CARD_REQUIRES_CHIP_READ);
            // Moves the looper clock on by the two-second delay, so the repeated prompt is posted
            // without real waiting.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            await(CoreMessage.CARD_INSERT_SWIPE);
            reader.insertCard();
            sign();

            terminal.releaseResources();
            // Awaited again so the reader is let go before the app takes the controller itself.
            await(DeviceEnum.NOMAD);

            // The app's own calls on the controller, once the terminal has let the reader go.
            WisePadController[] controller = new WisePadController[1];
            controller[0] = WisePadController.getInstance(activity, new WisePadController.WisePadControllerListener() {
                // Connects the first device found, so the list must not be empty.
                public void onBTv4DeviceListRefresh(List<BluetoothDevice> found) { controller[0].connectBTv4(found.get(0)); }
                // The last argument to print is the key the awaits below wait for. onError uses
                // the error itself as its key.
                public void onBTv4Connected() { print("onBTv4Connected", "", "connected"); }
                public void onReturnDeviceInfo(Hashtable<String, String> info) { print("onReturnDeviceInfo", info, "info"); }
                public void onReturnPhoneNumber(WisePadController.PhoneEntryResult result, String number) { print("onReturnPhoneNumber", result + " " + number, "phone"); }
                public void onBTv4Disconnected() { print("onBTv4Disconnected", "", "disconnected"); }
                public void onError(WisePadController.Error error) { print("onError", error, error); }
            });
            controller[0].scanBTv4(new String[] { "WP" }, 5000);
            await("connected");
            controller[0].getDeviceInfo();
            await("info");
            controller[0].startGetPhoneNumber();
            await("phone");
            controller[0].disconnectBTv4();
            await("disconnected");
            System.out.println("decodeTlv: " + WisePadController.decodeTlv("5F200A4A4F484E20534D4954489F02060000000012349F3403020300"));
        } finally {
            server.stop();
        }
    }
}
