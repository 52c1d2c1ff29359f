package com.elvevo.example;

import com.bbpos.app.controller.BBDeviceController;
import com.bbpos.app.controller.BBDeviceController.ControllerListener;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's side of the WisePad's newer-protocol facade (com.bbpos.app.controller): create the
 * controller, look at its mode, try the built-in serial port (this machine has no native serial
 * library, so it reports its error), a job with no link open, the TLV helper, release. Every
 * listener callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppControllerExample {
    @Test
    public void run() throws Exception {
        ControllerListener listener = (ControllerListener) Proxy.newProxyInstance(ControllerListener.class.getClassLoader(),
                new Class<?>[] {ControllerListener.class}, (proxy, method, args) -> {
                    System.out.println("[app.controller] " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener);
        System.out.println("mode " + controller.getCurrentMode() + ", ready " + controller.isConnectionReady());
        controller.startSerialMode();
        controller.getDeviceInfo();
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        Hashtable<String, String> tags = BBDeviceController.parseTable("5A084761730000000119DF2401FF");
        System.out.println("parseTable: " + tags);
        controller.releaseResources();
    }
}
