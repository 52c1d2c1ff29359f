package com.elvevo.example;

import android.content.Intent;
import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.*;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's side of the audio-jack reader SDK: get the controller, start audio, see the
 * headset plug, ask for device info (no reader answers yet: the reader stand-in comes with the
 * jobs), decode a TLV, stop. Every listener callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvSwipeExample {
    @Test
    public void run() {
        EmvSwipeControllerListener listener = (EmvSwipeControllerListener) Proxy.newProxyInstance(
                EmvSwipeControllerListener.class.getClassLoader(), new Class<?>[] {EmvSwipeControllerListener.class},
                (proxy, method, args) -> {
                    System.out.println("[EmvSwipe] " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                });
        EmvSwipeController controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), listener);
        System.out.println("API " + EmvSwipeController.getApiVersion());
        controller.getDeviceInfo();
        controller.startAudio();
        System.out.println("device present: " + controller.isDevicePresent());
        controller.getDeviceInfo();
        ShadowLooper.idleMainLooper();
        Intent plug = new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1).putExtra("microphone", 1);
        RuntimeEnvironment.getApplication().sendBroadcast(plug);
        ShadowLooper.idleMainLooper();
        System.out.println("device present: " + controller.isDevicePresent());
        System.out.println("decodeTlv: " + EmvSwipeController.decodeTlv("5A0847617300000001195F24032512319F0206000000001250"));
        CAPK capk = new CAPK();
        capk.rid = "A000000003";
        System.out.println("CAPK rid " + capk.rid);
        controller.stopAudio();
        controller.deleteEmvSwipeController();
        ShadowLooper.idleMainLooper();
    }
}
