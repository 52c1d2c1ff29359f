/*
 * Simulates the headset link under Robolectric. A shadow AudioRecord source hands the controller
 * queued 16-bit samples of the reader's signal, built by SignalDecoderTest.readerSignal, and a
 * ShadowAudioTrack listener keeps a copy of every buffer the controller plays. Before each test,
 * audio is started, a headset-with-microphone plug is broadcast and the recorder's startup is
 * waited out. After each test, audio is stopped and both shadows are unhooked. Tests compare the
 * played buffers with HexUtil's modulation and check the listener's events.
 */
package com.bbpos.wisepad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** The headset link: commands played as audio, the reader's frames recorded and decoded. */
@RunWith(RobolectricTestRunner.class)
public class WisePadAudioTest {
    /**
     * events and played are filled from audio and callback threads while the test polls them,
     * hence copy-on-write lists; toRecord is guarded by its own lock instead.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<byte[]> played = new CopyOnWriteArrayList<>();
    private final List<Short> toRecord = new ArrayList<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> played.add(data.clone());
    private WisePadController controller;

    @Before
    public void startAudio() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
                synchronized (toRecord) {
                    // Each sample is written little-endian, low byte first; once the queue is
                    // empty the recorder hears silence (0).
                    for (int i = 0; i + 1 < size; i += 2) {
                        short s = toRecord.isEmpty() ? 0 : toRecord.remove(0);
                        buf[offset + i] = (byte) s;
                        buf[offset + i + 1] = (byte) (s >> 8);
                    }
                }
                try {
                    // 44100 samples a second at 2 bytes each is 88.2 bytes a millisecond, so reads
                    // run at about real speed.
                    Thread.sleep(size / 88); // in real time: 88 bytes a millisecond
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
        controller = WisePadController.getInstance(RuntimeEnvironment.getApplication(), new WisePadController.WisePadControllerListener() {
            public void onReturnDeviceInfo(Hashtable<String, String> data) { events.add("fw " + data.get("firmwareVersion")); }
            public void onError(WisePadController.Error e) { events.add("error " + e); }
        });
        controller.startAudio();
        // state 1 and microphone 1 announce a headset with a microphone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1).putExtra("microphone", 1));
        // Running the main looper delivers the broadcast to the controller.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(500); // the recorder drops its first 0.3 s
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @After
    public void stopAudio() {
        controller.stopAudio();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void deviceInfoOverAudio() throws Exception {
        controller.getDeviceInfo();
        waitFor(() -> played.size() == 1);
        // The first buffer played must be the modulated device-info command 8 carrying
        // commandPrefix.
        assertArrayEquals(HexUtil.modulate(HexUtil.frame((byte) 8, (byte) 0, new byte[] { WisePadController.commandPrefix })), played.get(0));
        // The reader first acks command 8 with a short frame, then sends its data in frame 9; 03
        // 21 is read as firmware 3.33.
        record(HexUtil.shortFrame((byte) 8, (byte) 0));
        record(HexUtil.frame((byte) 9, (byte) 0, HexUtil.hexToBytes("000CFFFF0100032100004067")));
        waitFor(() -> events.contains("fw 3.33"));
        assertEquals("[fw 3.33]", events.toString());
        // After the data frame, the host plays a short-frame ack of command 9.
        waitFor(() -> played.size() == 2); // the host's ack
        assertArrayEquals(HexUtil.modulateShortFrame((byte) 9, (byte) 0), played.get(1));
    }

    @Test
    public void unansweredCommandIsPlayedFiveTimesThenTimesOut() throws Exception {
        // Nothing is queued for the recorder, so the reader never answers; the command is played
        // five times before TIMEOUT.
        controller.checkCard();
        waitFor(() -> !events.isEmpty());
        assertEquals("[error TIMEOUT]", events.toString());
        assertEquals(5, played.size());
    }

    private void record(byte[] frame) {
        // Each bit lasts 44100 / blockSize samples.
        short[] signal = SignalDecoderTest.readerSignal(frame, 44100.0 / WisePadController.blockSize);
        synchronized (toRecord) {
            for (short s : signal) toRecord.add(s);
        }
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Waits up to 200 times 50 ms, about 10 s, then returns without failing, so the assertions
        // that follow report any miss.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
