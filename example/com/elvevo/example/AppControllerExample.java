package com.elvevo.example;

import com.bbpos.app.controller.BBDeviceController;
import com.bbpos.app.controller.BBDeviceController.ControllerListener;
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
 * The host app's side of the WisePad's newer-protocol facade (com.bbpos.app.controller): create the
 * controller, look at its mode, try the built-in serial port (this machine has no native serial
 * library, so it reports its error), a job with no link open, the TLV helper; then the stand-in
 * reader over Bluetooth classic: device info, a swiped card, and data to encrypt that is not hex
 * (a harmless mistake: the code refuses it); release. Every listener callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControllerExample {
    /**
     * Filled by the listener and drained by await, possibly on different threads, so a concurrent
     * list is used.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** Waits (up to 10 s, the main looper running) for a callback: its name and its number of arguments. */
    private void await(String call) throws InterruptedException {
        // Removes one entry per call, so a callback heard twice satisfies two waits. After 1000
        // rounds (about 10 s) the loop just ends and the run goes on without failing.
        for (int i = 0; i < 1000 && !heard.remove(call); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        ControllerListener listener = (ControllerListener) Proxy.newProxyInstance(ControllerListener.class.getClassLoader(),
                new Class<?>[] {ControllerListener.class}, (proxy, method, args) -> {
                    System.out.println("[app.controller] " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    // The key is the name plus the argument count, e.g. "onReturnDeviceInfo1" for
                    // a one-argument call and "onBTv2Connected0" when args is null, so overloads
                    // are told apart.
                    heard.add(method.getName() + (args == null ? 0 : args.length));
                    // Null suits void and object returns only. A listener method returning a
                    // primitive would make the proxy throw.
                    return null;
                });
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener);
        System.out.println("mode " + controller.getCurrentMode() + ", ready " + controller.isConnectionReady());
        controller.startSerialMode();
        controller.getDeviceInfo();
        // Gives the serial and no-link errors time to arrive and be delivered before the reader is
        // set up.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        Hashtable<String, String> tags = BBDeviceController.parseTable("5A084761730000000119DF2401FF");
        System.out.println("parseTable: " + tags);

        Hashtable<String, String> settings = new Hashtable<>();
        settings.put("D3", "5750");
        settings.put("D7", "332E30"); // 3.0
        FramedCardReader reader = new FramedCardReader(settings);
        android.bluetooth.BluetoothDevice device = android.bluetooth.BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        android.bluetooth.BluetoothSocket socket = device.createRfcommSocketToServiceRecord(java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        reader.attach(socket);
        // Drops the earlier errors. Otherwise a stale "onError1" would end the wait after
        // encryptData at once.
        heard.clear();
        controller.connectBluetooth2(device, socket);
        await("onBTv2Connected0"); // connected
        // The card is already waiting when the check starts.
        reader.present(new FramedCardReader.Card("4761739001010010", "2512", "JANE DOE", "SWIPE", null));
        Hashtable<String, Object> check = new Hashtable<>();
        check.put("checkCardMode", BBDeviceController.CheckCardMode.SWIPE);
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("data", "not hex");
        controller.getDeviceInfo();
        await("onReturnDeviceInfo1"); // device info
        controller.startCheckCard(check);
        await("onReturnCheckCardResult2"); // check card result
        controller.encryptData(data);
        await("onError1"); // the error
        controller.disconnectBluetooth2();
        await("onDisconnected0");
        reader.detach();
        controller.releaseResources();
    }
}
