package com.elvevo.example;

import android.content.Context;

import com.bbpos.stubs.wisepad.ShadowWisePadDevice;
import com.bbpos.stubs.wisepad.WisePadStandIn;
import com.bbpos.wisepad.WisePadController;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import ru.valvovo.hardware.reader.ReaderListener;
import ru.valvovo.hardware.reader.wisepad.WisePadReaderHandler;

/**
 * The host app's side of the WisePad reader through ru.valvovo's IReaderHandler: start the handler
 * on a paired reader (the stand-in WisePad, Bluetooth classic), sell 12.34 with a chip card that
 * the stand-in approves online, stop. Every ReaderListener callback is printed; the online request
 * is answered "approved" (8A 3030). Also decodes a TLV string with the controller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWisePadDevice.class)
public class WisePadExample {
    @Test
    public void run() throws Exception {
        CountDownLatch initialised = new CountDownLatch(1), finished = new CountDownLatch(1);
        // A proxy prints every ReaderListener method without each one being written out.
        ReaderListener listener = (ReaderListener) Proxy.newProxyInstance(ReaderListener.class.getClassLoader(),
                new Class<?>[] { ReaderListener.class }, (proxy, method, args) -> {
                    System.out.println("[WisePad] " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    // onStopInit marks the handler as ready, and onEMVFinished marks the end of
                    // the sale.
                    if (method.getName().equals("onStopInit")) initialised.countDown();
                    if (method.getName().equals("onEMVFinished")) finished.countDown();
                    if (method.getName().equals("onProcessOnline")) return "8A023030";
                    // A proxy returning null from an int method throws NullPointerException, so 0
                    // is returned for those. Everything else gets null.
                    return method.getReturnType() == int.class ? 0 : null;
                });
        WisePadStandIn reader = new WisePadStandIn("WP 1234");
        reader.listen("00:11:22:33:44:66");
        Context context = RuntimeEnvironment.getApplication();
        WisePadReaderHandler handler = new WisePadReaderHandler(context, "00:11:22:33:44:66", listener);
        handler.start();
        await(initialised);
        handler.setCurrencyName("USD");
        handler.startEMVTransaction(12.34, "0840", 2);
        handler.requestInsertCard();
        // A pause so the card goes in after the insert request.
        Thread.sleep(300);
        reader.insertCard();
        await(finished);
        handler.stop();
        System.out.println("decodeTlv: " + WisePadController.decodeTlv("5F200A4A4F484E20534D4954489F02060000000012349F3403020300"));
    }

    /**
     * Up to 300 rounds of a 10 ms latch wait plus a main-looper idle. It returns quietly when time
     * runs out and does not fail.
     */
    private static void await(CountDownLatch latch) throws InterruptedException {
        for (int i = 0; i < 300 && !latch.await(10, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
    }
}
