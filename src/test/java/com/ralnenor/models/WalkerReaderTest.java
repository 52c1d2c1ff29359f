package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bbpos.stubs.AudioJackReader;
import com.ralnenor.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** Reader on the EMV reader (Walker, the EmvSwipe audio stand-in), with the API server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WalkerReaderTest extends ReaderTestBase {
    /** Card number, expiry 2028-12-31 and a CVM result asking for a signature. */
    static final String CHIP = "5A0847617390010101195F24032812319F34031E0300";

    @Test
    public void emvSaleEndsWithTheServersCharge() throws Exception {
        AudioJackReader walker = new AudioJackReader();
        try (ApiServer server = new ApiServer("key_1", "acct_1", true)) {
            System.setProperty(APIResource.API_URL_PROPERTY, server.url());
            CardFlight.getInstance().setApiTokenAndAccountToken("key_1", "acct_1");
            for (int i = 0; i < 3000 && !CardFlight.getInstance().isEMVMerchantAccount(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            Reader reader = start(3);
            audio.setWiredHeadsetOn(true);
            walker.plugIn(context);
            await("readerIsAttached");
            assertEquals("EMV Reader", reader.getReaderPublicName());
            walker.present(AudioJackReader.Card.chip(CHIP, "VISA CREDIT", "VISA DEBIT"));
            reader.beginEMVTransaction(12.34, new HashMap());
            await("emvRequestApplicationSelection[[VISA CREDIT, VISA DEBIT]]");
            Reader.selectApplication(1);
            await("emvCardResponse[12.34, USD]");
            reader.emvProcessTransaction(true);
            await("emvTransactionResult");
            assertTrue(events.toString(), events.contains("emvTransactionResult[" + charge + ", true, APPROVED]"));
            assertEquals("12.34", charge.getAmount().toString());
        } finally {
            walker.unplug(context);
            System.clearProperty(APIResource.API_URL_PROPERTY);
        }
    }

    @Test
    public void autoConfigReportsProgressAndFailsWhenUnplugged() throws Exception {
        Reader reader = start(3);
        jack(true);
        reader.startAutoConfigProcess();
        await("autoConfigProgressUpdate[20]");
        jack(false);
        await("autoConfigFailed");
        assertTrue(events.toString(), events.contains("autoConfigProgressUpdate[10]"));
    }
}
