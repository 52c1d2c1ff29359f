package com.bbpos.emvswipe;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.bbpos.Callbacks;
import com.bbpos.emvswipe.EmvSwipeController.CheckCardResult;
import com.bbpos.emvswipe.EmvSwipeController.EmvSwipeControllerListener;
import com.bbpos.stubs.FramedCardReader;
import com.bbpos.stubs.UsbReaderPort;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The EmvSwipe engine over USB: the facade opens the reader's bulk endpoints and runs its jobs. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbReaderPort.class)
public class UsbReaderTest {
    @Test
    public void usbReaderConnectsAnswersAndDisconnects() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        Hashtable<String, String> settings = new Hashtable<String, String>();
        settings.put("D3", "5538");
        settings.put("D7", "342E30"); // 4.0
        FramedCardReader reader = new FramedCardReader(settings);
        reader.present(new FramedCardReader.Card("4761739001010010", "2512", "JANE DOE", "INSERT", null));
        UsbReaderPort.plug(RuntimeEnvironment.getApplication(), 5538, 257, reader);
        Callbacks calls = new Callbacks();
        // the engine is one per process and keeps its first listener: a new one for this test
        EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(), calls.listener(EmvSwipeControllerListener.class)).deleteEmvSwipeController();
        EmvSwipeController controller = EmvSwipeController.getInstance(RuntimeEnvironment.getApplication(),
                calls.listener(EmvSwipeControllerListener.class));
        controller.startUsb();
        calls.await("onUsbConnected");
        controller.getDeviceInfo();
        Hashtable info = (Hashtable) calls.await("onReturnDeviceInfo")[0];
        assertEquals("5538", info.get("productId"));
        assertEquals("4.0", info.get("firmwareVersion"));
        controller.checkCard();
        Object[] result = calls.await("onReturnCheckCardResult");
        assertEquals(CheckCardResult.ICC, result[0]);
        assertEquals("4761739001010010", ((Hashtable) result[1]).get("5A"));
        controller.stopUsb();
        calls.await("onUsbDisconnected");
        controller.startUsb(); // the engine's mode is free again
        calls.await("onUsbConnected");
        controller.stopUsb();
        calls.await("onUsbDisconnected");
        controller.deleteEmvSwipeController();
        reader.detach();
    }
}
