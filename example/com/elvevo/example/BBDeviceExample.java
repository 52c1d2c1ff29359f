package com.elvevo.example;

import com.bbpos.command.BBDeviceController;
import com.bbpos.command.BBDeviceController.ReaderHandler;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Hashtable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's side of the newer reader SDK (com.bbpos.command): create the controller, look at
 * its mode, try the serial and USB transports (this machine has neither, so each reports its
 * error), decode and build TLV strings, release. Every listener callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class BBDeviceExample {
    @Test
    public void run() {
        ReaderHandler listener = (ReaderHandler) Proxy.newProxyInstance(ReaderHandler.class.getClassLoader(),
                new Class<?>[] {ReaderHandler.class}, (proxy, method, args) -> {
                    System.out.println("[BBDevice] " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
        BBDeviceController controller = new BBDeviceController(RuntimeEnvironment.getApplication(), listener);
        System.out.println("version " + BBDeviceController.getVersion() + ", mode " + controller.getCurrentMode()
                + ", connected " + controller.isConnectionAlive());
        controller.startSerial();
        controller.startUsb();
        ShadowLooper.idleMainLooper();
        System.out.println("parseTagString: " + BBDeviceController.parseTagString("5A084761730000000119DF2401FF"));
        Hashtable<String, String> tags = new Hashtable<String, String>();
        tags.put("9F02", "000000001250");
        tags.put("5F2A", "0840");
        System.out.println("buildSignatureString: " + BBDeviceController.buildSignatureString(tags));
        controller.release();
    }
}
