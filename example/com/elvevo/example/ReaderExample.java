package com.elvevo.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import com.ralnenor.interfaces.CardFlightAutoConfigHandler;
import com.ralnenor.interfaces.CardFlightDeviceHandler;
import com.ralnenor.models.CFEMVMessage;
import com.ralnenor.models.Card;
import com.ralnenor.models.CardFlightError;
import com.ralnenor.models.Charge;
import com.ralnenor.models.Reader;

import com.bbpos.stubs.AudioJackReader;
import com.ralnenor.models.APIResource;
import com.ralnenor.models.CardFlight;
import com.ralnenor.stubs.ApiServer;

import net.galravan.stubs.JackSwiper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's use of com.ralnenor's Reader: it attaches the audio-jack reader the user plugs in
 * (here the swipe reader stand-in), asks for a swipe and gets the card; then, on the EMV reader
 * stand-in and against the API server stand-in, runs a chip sale. Each callback is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    /**
     * One object serves as both handlers. Each callback stores the flag or value that the test
     * waits on, then prints the callback's name and arguments.
     */
    static class Printer implements CardFlightDeviceHandler, CardFlightAutoConfigHandler {
        Card card;
        /**
         * These are set by callbacks run on the main looper, and await reads them between idle
         * passes.
         */
        boolean ready, attached, confirm, done;
        ArrayList apps;

        void print(String callback, Object... values) {
            StringBuilder line = new StringBuilder("reader: ").append(callback);
            for (Object value : values) line.append(' ').append(value);
            System.out.println(line);
        }
        public void readerIsConnecting() { print("readerIsConnecting"); }
        public void readerIsAttached() { attached = true; print("readerIsAttached"); }
        public void readerIsDisconnected() { print("readerIsDisconnected"); }
        public void readerIsConnected(boolean connected, CardFlightError e) { ready = connected; print("readerIsConnected", connected, e); }
        public void readerCardResponse(Card c, CardFlightError e) {
            card = c;
            print("readerCardResponse", c == null ? null : c.getName() + " **** " + c.getLast4() + " " + c.getExpirationMonth() + "/" + c.getExpirationYear(), e);
        }
        public void readerBatteryLow() { print("readerBatteryLow"); }
        public void emvAmountRequested() { print("emvAmountRequested"); }
        public void emvRequestApplicationSelection(ArrayList apps) { this.apps = apps; print("emvRequestApplicationSelection", apps); }
        public void emvCardResponse(String total, String currency) { confirm = true; print("emvCardResponse", total, currency); }
        public void emvCardRemoved() { print("emvCardRemoved"); }
        public void emvCardDipped() { print("emvCardDipped"); }
        public void emvMessage(CFEMVMessage m) { print("emvMessage", m == null ? null : m.getMessage()); }
        public void emvTransactionResult(Charge c, boolean signature, CFEMVMessage m) { done = true; print("emvTransactionResult", c == null ? null : c.getToken(), signature, m); }
        public void emvErrorResponse(CardFlightError e) { print("emvErrorResponse", e); }
        public void autoConfigProgressUpdate(int progress) { print("autoConfigProgressUpdate", progress); }
        public void autoConfigFinished() { print("autoConfigFinished"); }
        public void autoConfigFailed() { print("autoConfigFailed"); }
    }

    /**
     * Polls at most 4000 times with a 10 ms sleep, so about 40 s plus the looper's own work. It
     * returns without failing when time runs out, and the caller carries on either way.
     */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 4000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the phone: a microphone, and the swipe reader the user is about to plug in
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
        JackSwiper swiper = new JackSwiper(context, "FFFF9876543210E00001");

        Printer printer = new Printer();
        Reader.loadReaderProfiles(context);
        Reader reader = Reader.getDefault(context).setDeviceHandler(printer).setAutoConfigHandler(printer);
        // Lets the start-up work the Reader posted to the main looper run before anything is
        // plugged in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // the user plugs the swipe reader in; with no reader used before, the Reader tries them in turn
        // (the Shuttle first, which gives up after 20 s)
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Turning on the wired-headset flag and plugging in the swiper together make up the jack
        // insertion the Reader sees.
        audio.setWiredHeadsetOn(true);
        swiper.plugIn();
        // The 40 s limit of await covers the 20 s the first reader tried takes to give up.
        await(reader::hasReader);
        System.out.println("reader: attached " + reader.getReaderPublicName());

        reader.beginSwipe();
        // ready is set only by readerIsConnected, so the swipe is sent only after beginSwipe has
        // reported the reader connected.
        await(() -> printer.ready);
        swiper.swipe("4761739001010119", "DOE/JANE", "1228");
        // card stays null on an error response with no card, and the wait then runs its full 40 s.
        await(() -> printer.card != null);
        // a slip: a chip sale on the swipe reader, which has no chip slot (emvErrorResponse)
        reader.beginEMVTransaction(5.00, new HashMap());

        // The default Reader is torn down and the jack emptied, so the EMV reader below attaches
        // on its own.
        Reader.tearDown();
        swiper.unplug();
        audio.setWiredHeadsetOn(false);

        // an EMV sale: the merchant account on the API server, the EMV reader plugged in, a chip card
        try (ApiServer server = new ApiServer("example_key", "example_account", true)) {
            // Points APIResource at the stub server. The finally block clears the property again
            // when the block is left.
            System.setProperty(APIResource.API_URL_PROPERTY, server.url());
            // once per process, as a host app does: RalnenorExample may have set them already
            if (CardFlight.getInstance().getApiToken() == null) CardFlight.getInstance().setApiTokenAndAccountToken("example_key", "example_account");
            // The merchant-account check is answered by the server, so the sale waits until
            // CardFlight reports an EMV account.
            await(() -> CardFlight.getInstance().isEMVMerchantAccount());
            AudioJackReader walker = new AudioJackReader();
            Printer emv = new Printer();
            // This is a second Reader with emv as both handlers, separate from the default one
            // torn down above.
            Reader emvReader = new Reader(context, emv, emv, 3);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            audio.setWiredHeadsetOn(true);
            walker.plugIn(context);
            await(() -> emv.attached);
            // The card is in the reader before the transaction starts.
            walker.present(AudioJackReader.Card.chip("5A0847617390010101195F24032812319F34031E0300", "VISA CREDIT", "VISA DEBIT"));
            emvReader.beginEMVTransaction(12.34, new HashMap());
            // The chip card carries two application labels, so the reader asks for a choice and
            // apps is filled.
            await(() -> emv.apps != null);
            // Index 0 is the first entry of the list that emvRequestApplicationSelection
            // delivered.
            Reader.selectApplication(0);
            // confirm is set by emvCardResponse, and only then is the transaction processed.
            await(() -> emv.confirm);
            emvReader.emvProcessTransaction(true);
            await(() -> emv.done);
            emvReader.StopReader();
            walker.unplug(context);
        } finally {
            // Runs even when an await or the server throws, so no later code is left with the URL
            // of a closed server.
            System.clearProperty(APIResource.API_URL_PROPERTY);
        }
    }
}
