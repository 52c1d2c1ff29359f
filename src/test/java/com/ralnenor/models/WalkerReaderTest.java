/*
 * Runs Reader type 3 with an EmvSwipe audio device and a local API server on an EMV merchant
 * account. It covers a swipe, chip sales with application selection, two sales in a row, a sale
 * reversed after the chip declines, and auto-config. Each test gets a new EmvSwipeController and
 * server and waits until the account reads as EMV; unplug undoes the device, server and URL
 * property afterwards. A sale goes beginEMVTransaction, emvRequestApplicationSelection,
 * selectApplication, emvCardResponse, emvProcessTransaction, then emvTransactionResult, each step
 * awaited on its recorded event.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;

import com.bbpos.emvswipe.EmvSwipeController;
import com.bbpos.stubs.AudioJackReader;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.stubs.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;

/** Reader on the EMV reader (Walker, the EmvSwipe audio stand-in), with the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalkerReaderTest extends ReaderTestBase {
    /** Card number, expiry 2028-12-31 and a CVM result asking for a signature. */
    static final String CHIP = "5A0847617390010101195F24032812319F34031E0300";

    AudioJackReader walker = new AudioJackReader();
    ApiServer server;

    @Before
    public void emvMerchant() throws Exception {
        // the engine is one per process and keeps the context it was made with: a new one for this test's app
        EmvSwipeController.getInstance(context, (EmvSwipeController.EmvSwipeControllerListener) handlers).deleteEmvSwipeController();
        // A new server per test, so the charge numbering starts again and the reversal test can
        // name ch_1.
        server = new ApiServer("key_1", "acct_1", true);
        System.setProperty(APIResource.API_URL_PROPERTY, server.url());
        // Up to 3000 rounds, setting the credentials again on rounds 0, 1000 and 2000.
        for (int i = 0; i < 3000 && !CardFlight.getInstance().isEMVMerchantAccount(); i++) {
            if (i % 1000 == 0) CardFlight.getInstance().setApiTokenAndAccountToken("key_1", "acct_1"); // again if a loaded machine lost the answer
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(CardFlight.getInstance().isEMVMerchantAccount());
    }

    @After
    public void unplug() {
        walker.unplug(context);
        server.close();
        System.clearProperty(APIResource.API_URL_PROPERTY);
    }

    /** The app starts with the EMV reader preferred; the reader is plugged in and attaches. */
    Reader attached() throws Exception {
        Reader reader = start(3);
        audio.setWiredHeadsetOn(true);
        walker.plugIn(context);
        await("readerIsAttached");
        assertEquals("EMV Reader", reader.getReaderPublicName());
        return reader;
    }

    /** A chip sale of 12.34 on the second application, confirmed by the app, up to its result. */
    Reader sale(AudioJackReader.Card chip) throws Exception {
        Reader reader = attached();
        walker.present(chip);
        // Empty parameters; the amount is passed on its own.
        reader.beginEMVTransaction(12.34, new HashMap());
        await("emvRequestApplicationSelection[[VISA CREDIT, VISA DEBIT]]");
        // Index 1 picks the second entry of the list just offered.
        Reader.selectApplication(1);
        await("emvCardResponse[12.34, USD]");
        // true confirms the amount shown in emvCardResponse.
        reader.emvProcessTransaction(true);
        await("emvTransactionResult");
        return reader;
    }

    @Test
    public void swipeOnTheEmvReaderGivesTheCard() throws Exception {
        Reader reader = attached();
        walker.present(AudioJackReader.Card.swipe("%B4761739001010119^DOE/JANE^2812101?", ";4761739001010119=2812101?"));
        reader.beginSwipe();
        await("readerCardResponse");
        assertEquals("0119", card.getLast4());
        assertEquals("DOE/JANE", card.getName());
        assertEquals(12, card.getExpirationMonth());
        assertEquals(28, card.getExpirationYear());
        // Swiped data begins with "5214" followed by the device's ksn.
        assertTrue(card.getCardData().startsWith("5214" + walker.ksn));
    }

    @Test
    public void emvSaleEndsWithTheServersCharge() throws Exception {
        sale(AudioJackReader.Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT"));
        // charge holds the Charge from the result callback, and its text must appear in the
        // recorded event.
        assertTrue(events.toString(), events.contains("emvTransactionResult[" + charge + ", true, APPROVED]"));
        assertEquals("12.34", charge.getAmount().toString());
    }

    @Test
    public void twoSalesEachBegunBeforeTheDip() throws Exception {
        Reader reader = attached();
        for (int sale = 0; sale < 2; sale++) {
            events.clear();
            reader.beginEMVTransaction(12.34, new HashMap());
            // Begun before the card is presented, so the reader connects first.
            await("readerIsConnected[true, null]");
            walker.present(AudioJackReader.Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT"));
            // Selection is asked only on the first sale; the second reuses the kept choice.
            if (sale == 0) {
                await("emvRequestApplicationSelection");
                Reader.selectApplication(1); // kept for the next sale
            }
            await("emvCardResponse[12.34, USD]");
            reader.emvProcessTransaction(true);
            await("emvTransactionResult");
            assertTrue(events.toString(), events.contains("emvTransactionResult[" + charge + ", true, APPROVED]"));
            // the card is taken out: no card answers the reader's next check within a second
            walker.present(null);
            // Advances the looper 10 ms per round, up to 1000 rounds, so the reader's card check
            // runs and emvCardRemoved can arrive before the next sale.
            for (int i = 0; i < 1000 && !events.contains("emvCardRemoved"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        }
        // Neither sale may raise an event whose text contains "busy".
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.contains("busy")));
    }

    @Test
    public void chipDecliningAfterApprovalIsReversed() throws Exception {
        AudioJackReader.Card chip = AudioJackReader.Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT");
        // The chip declines after the server has approved, which makes Reader reverse the charge.
        chip.declinesAfterApproval = true;
        sale(chip);
        assertTrue(events.toString(), events.contains("emvTransactionResult[null, false, DECLINED]"));
        // the server's charge (its first, ch_1) is voided: a refund of nothing then names the void
        final CardFlightError[] refused = new CardFlightError[1];
        // Retries a zero refund up to 50 times until its error is charge_voided, since the void
        // may land after the result event.
        for (int i = 0; i < 50 && (refused[0] == null || !refused[0].getCode().equals("charge_voided")); i++) {
            // Reset so the inner wait sees only this attempt's answer; a one-element array lets
            // the anonymous handler write it.
            refused[0] = null;
            Charge.processRefund("ch_1", 0, new CardFlightPaymentHandler() {
                public void transactionSucceeded(Charge c) { }
                public void transactionFailed(CardFlightError e) { refused[0] = e; }
                public void transactionFailed(CardFlightError e, Charge c) { refused[0] = e; }
            });
            for (int j = 0; j < 100 && refused[0] == null; j++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        }
        assertEquals("charge_voided", refused[0].getCode());
    }

    @Test
    public void autoConfigFindsTheVolumeTheReaderHears() throws Exception {
        // Two steps below the stream's maximum, so the device cannot hear the probe at full
        // volume.
        walker.maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2;
        Reader reader = start(3);
        audio.setWiredHeadsetOn(true);
        walker.plugIn(context);
        // the reader does not hear the EMV probe at full volume, so detection has moved on to the Shuttle
        Field shuttle = Reader.class.getDeclaredField("shuttleReader");
        shuttle.setAccessible(true);
        // Waits for the private shuttleReader field, read by reflection, before starting
        // auto-config.
        for (int i = 0; i < 3000 && shuttle.get(reader) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        reader.startAutoConfigProcess();
        await("autoConfigFinished");
        await("readerIsAttached");
        // Progress reaches 30 but not 40, so the volume was found at that step.
        assertTrue(events.toString(), events.contains("autoConfigProgressUpdate[30]"));
        assertFalse(events.toString(), events.contains("autoConfigProgressUpdate[40]"));
        // The found settings are saved under walker_config_settings in the SDK's preferences.
        assertFalse(context.getSharedPreferences("com.cardflight.sdk", 0).getString("walker_config_settings", "").isEmpty());
    }

    @Test
    public void autoConfigReportsProgressAndFailsWhenUnplugged() throws Exception {
        Reader reader = start(3);
        jack(true);
        reader.startAutoConfigProcess();
        await("autoConfigProgressUpdate[20]");
        // Unplugged after progress 20 has been reported, which must end in autoConfigFailed.
        jack(false);
        await("autoConfigFailed");
        assertTrue(events.toString(), events.contains("autoConfigProgressUpdate[10]"));
    }
}
