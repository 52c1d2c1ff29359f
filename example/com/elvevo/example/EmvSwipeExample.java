package com.elvevo.example;

import android.content.Context;
import android.content.pm.PackageManager;
import com.bbpos.emvswipe.CAPK;
import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.emvswipe.EmvSwipeController.*;
import com.bbpos.stubs.AudioJackReader;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host app's side of the audio-jack reader SDK: get the controller, ask for device info too
 * early (before the audio link is started: the SDK says so), start audio, plug in the reader (the
 * stand-in audio-jack reader), ask for device info and the KSN, read a swiped card, run a chip
 * sale of 12.34 that the app answers step by step (terminal time, amount, application, final
 * confirmation, server connectivity, online result "approved" 8A 3030), read the card's EMV
 * card number, decode a TLV, stop. Every listener callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class EmvSwipeExample {
    /**
     * A set, so a callback seen several times counts once until await removes it. After that, only
     * a fresh call satisfies the same name again.
     */
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    /**
     * A field because answer() calls it from inside the callbacks. It is assigned before any
     * request callback arrives.
     */
    private EmvSwipeController controller;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Done before getInstance, so the controller sees a device with a microphone.
        org.robolectric.Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        EmvSwipeControllerListener listener = (EmvSwipeControllerListener) Proxy.newProxyInstance(
                EmvSwipeControllerListener.class.getClassLoader(), new Class<?>[] {EmvSwipeControllerListener.class},
                (proxy, method, args) -> {
                    System.out.println("[EmvSwipe] " + method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    // The reply is sent inside the callback, before the name is recorded as seen.
                    answer(method.getName());
                    seen.add(method.getName());
                    return null;
                });
        controller = EmvSwipeController.getInstance(context, listener);
        System.out.println("API " + EmvSwipeController.getApiVersion());
        // The resulting error is not awaited. It is printed whenever the looper next runs.
        controller.getDeviceInfo(); // mistake: the audio link is not started yet
        controller.startAudio();
        AudioJackReader reader = new AudioJackReader();
        reader.plugIn(context);
        await("onDevicePlugged");
        System.out.println("device present: " + controller.isDevicePresent());
        controller.getDeviceInfo();
        await("onReturnDeviceInfo");
        controller.getKsn();
        await("onReturnKsn");

        controller.checkCard();
        // The swipe is presented only once the controller is waiting for a card.
        await("onWaitingForCard");
        reader.present(AudioJackReader.Card.swipe("%B4761739001010119^DOE/JANE^28121010000000000000?", ";4761739001010119=28121010000000000000?"));
        await("onReturnCheckCardResult");

        // The chip carries two application labels. If the reader asks which one, answer() picks
        // index 0, the first.
        reader.present(AudioJackReader.Card.chip("4F07A00000000310105A0847617390010101195F2403281231", "VISA CREDIT", "VISA DEBIT"));
        controller.startEmv(EmvOption.START);
        await("onReturnTransactionResult");
        controller.getEmvCardNumber();
        await("onReturnEmvCardNumber");

        System.out.println("decodeTlv: " + EmvSwipeController.decodeTlv("5A0847617300000001195F24032512319F0206000000001250"));
        CAPK capk = new CAPK();
        capk.rid = "A000000003";
        System.out.println("CAPK rid " + capk.rid);
        controller.stopAudio();
        controller.deleteEmvSwipeController();
        reader.unplug(context);
        // Delivers the callbacks caused by stopping, deleting and unplugging.
        ShadowLooper.idleMainLooper();
    }

    /** The app's answers to the reader's requests during the chip sale. */
    private void answer(String request) {
        switch (request) {
            case "onRequestTerminalTime":
                // Twelve digits, two-digit year first.
                controller.sendTerminalTime(new SimpleDateFormat("yyMMddHHmmss").format(new Date()));
                break;
            case "onRequestSetAmount":
                controller.setAmount("12.34", "0", "840", TransactionType.GOODS);
                break;
            case "onRequestSelectApplication":
                controller.selectApplication(0);
                break;
            case "onRequestFinalConfirm":
                controller.sendFinalConfirmResult(true);
                break;
            case "onRequestCheckServerConnectivity":
                controller.sendServerConnectivity(true);
                break;
            case "onRequestOnlineProcess":
                controller.sendOnlineProcessResult("8A023030");
                break;
            default:
        }
    }

    private void await(String callback) throws InterruptedException {
        // Unlike the other waits, a missing callback fails the run after 1000 rounds (about 10 s),
        // naming the callback.
        for (int i = 0; !seen.remove(callback); i++) {
            if (i == 1000) {
                throw new IllegalStateException("no " + callback);
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }
}
