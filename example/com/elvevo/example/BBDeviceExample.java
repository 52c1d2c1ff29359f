package com.elvevo.example;

import com.bbpos.command.BBDeviceController;
import com.bbpos.command.BBDeviceController.ReaderHandler;
import com.bbpos.stubs.FramedCardReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's side of the newer reader SDK (com.bbpos.command): create the controller, look at
 * its mode, try the serial and USB transports (this machine has neither, so each reports its
 * error), decode and build TLV strings; then the stand-in reader over Bluetooth classic: device info, a
 * card inserted and checked, and an amount with three decimals (a harmless mistake: the code
 * refuses it); release. Every listener callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceExample {
    /**
     * Written by the listener and drained by await, which may run on different threads, so a
     * concurrent list is used.
     */
    private final List<String> heard = new CopyOnWriteArrayList<String>();

    /** Waits (up to 10 s, the main looper running) for the callback of that name. */
    private void await(String name) throws InterruptedException {
        // Matches on the name only, so overloaded callbacks share one key. The loop ends quietly
        // after about 10 s without failing.
        for (int i = 0; i < 1000 && !heard.remove(name); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        ReaderHandler listener = (ReaderHandler) Proxy.newProxyInstance(ReaderHandler.class.getClassLoader(),
                new Class<?>[] {ReaderHandler.class}, (proxy, method, args) -> {
                    System.out.println("[BBDevice] " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    heard.add(method.getName());
                    // A boolean callback must not get null, because unboxing it throws, so it gets
                    // false. Other primitive return types are not covered.
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener);
        System.out.println("version " + BBDeviceController.getVersion() + ", mode " + controller.getCurrentMode()
                + ", connected " + controller.isConnectionAlive());
        controller.startSerial();
        controller.startUsb();
        // Lets the serial and USB errors be delivered.
        ShadowLooper.idleMainLooper();
        System.out.println("parseTagString: " + BBDeviceController.parseTagString("5A084761730000000119DF2401FF"));
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001250");
        tags.put("5F2A", "0840");
        System.out.println("buildSignatureString: " + BBDeviceController.buildSignatureString(tags));

        Hashtable<String, String> settings = new Hashtable<String, String>();
        settings.put("D3", "1234");
        settings.put("D7", "312E30"); // 1.0
        FramedCardReader reader = new FramedCardReader(settings);
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        reader.attach(socket);
        controller.connectBluetoothDevice(device, socket);
        await("onBtv2Connected");
        controller.stopScan(); // device info
        await("onReturnDeviceInfo");
        // The card is in before checkCard runs.
        reader.present(new FramedCardReader.Card("4761739001010010", "2512", "JANE DOE", "INSERT", null));
        Hashtable<String, Object> check = new Hashtable<String, Object>();
        check.put("checkCardMode", BBDeviceController.CardInputMode.INSERT);
        controller.checkCard(check);
        await("onReturnCheckCardResult");
        Hashtable<String, Object> amount = new Hashtable<String, Object>();
        amount.put("amount", "12.345");
        amount.put("currencyCode", "840");
        // No callback is awaited here. The outcome is read from the return value.
        System.out.println("amount 12.345 taken: " + controller.startTransactionWithResult(amount));
        // There is no disconnect or wait before release, and the reader is detached afterwards.
        controller.release();
        reader.detach();
    }
}
