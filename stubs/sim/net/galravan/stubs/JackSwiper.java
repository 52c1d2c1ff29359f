// Stand-in for the audio-jack card swiper (a device) that net.galravan.reader.ReaderController drives,
// under Robolectric: it hears the controller's command tones on the AudioTrack side (ShadowAudioTrack)
// and answers on the AudioRecord side (ShadowAudioRecord), paced like a live microphone, in the frame
// format ReaderController decodes: its KSN, or a swipe with the card's tracks AES-encrypted.
package net.galravan.stubs;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import com.bbpos.task.Checksum;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class JackSwiper {
    /** Key of the encrypted tracks: AES-128/CBC/PKCS5, zero IV. */
    public static final byte[] TRACK_KEY = "jack-swiper-key!".getBytes(StandardCharsets.US_ASCII);
    private static final int RATE = 44100;

    private final Context context;
    private final byte[] ksn = new byte[10];
    private boolean plugged;
    private boolean armed;
    private AudioRecord current;
    private short[] answer = new short[0];
    private int position;

    public JackSwiper(Context context, String ksnHex) {
        this.context = context;
        for (int i = 0; i < ksn.length; i++) ksn[i] = (byte) Integer.parseInt(ksnHex.substring(2 * i, 2 * i + 2), 16);
        ShadowAudioTrack.addAudioDataListener(this::heard);
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (this) {
                current = record;
            }
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                    return read(record, buffer, offset, size);
                }
            };
        });
    }

    public void plugIn() {
        plug(1);
    }

    public void unplug() {
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        plug(0);
    }

    /** Swipes a card (expiry MMYY); false if the reader was not armed by a swipe command. */
    public boolean swipe(String pan, String name, String expiry) {
        return answer(swipeFrame(pan, name, expiry));
    }

    /** A swipe whose answer picks up noise on the line: one bit flips. */
    public boolean swipeNoisy(String pan, String name, String expiry) {
        byte[] frame = swipeFrame(pan, name, expiry);
        frame[frame.length / 2] ^= 0x10;
        return answer(frame);
    }

    /** A swipe the reader cannot read (worn stripe). */
    public boolean swipeBadStripe() {
        return answer(frame('F', new byte[0]));
    }

    @SuppressWarnings("deprecation")
    private void plug(int state) {
        plugged = state == 1;
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", state).putExtra("microphone", state).putExtra("name", "jack swiper"));
    }

    /** Tells the command by the tone's pitch: the KSN request is low (0.5 kHz), the swipe one high. */
    private synchronized void heard(AudioTrack track, byte[] tone, AudioFormat format) {
        if (!plugged) return;
        int changes = 0;
        for (int i = 2; i < tone.length; i += 2) {
            if ((tone[i] < 0) != (tone[i - 2] < 0)) changes++;
        }
        double hertz = changes / 2.0 * RATE / (tone.length / 2.0);
        armed = false;
        answer = new short[0];
        if (hertz < 1000) send(frame('K', ksn));
        else armed = true;
    }

    private synchronized boolean answer(byte[] frame) {
        if (!armed || !plugged) return false;
        armed = false;
        send(frame);
        return true;
    }

    /** Live-microphone pace; only the newest recorder hears the reader. */
    private int read(AudioRecord record, short[] buffer, int offset, int size) {
        try {
            Thread.sleep(size * 1000L / RATE);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            for (int i = 0; i < size; i++) {
                buffer[offset + i] = record == current && position < answer.length ? answer[position++] : 0;
            }
        }
        return size;
    }

    private byte[] swipeFrame(String pan, String name, String expiry) {
        String yymm = expiry.substring(2) + expiry.substring(0, 2);
        String tracks = "%B" + pan + "^" + name + "^" + yymm + "101?;" + pan + "=" + yymm + "101?";
        String masked = pan.substring(0, 6) + "X".repeat(pan.length() - 10) + pan.substring(pan.length() - 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(ksn);
        out.write(masked.length());
        out.writeBytes(masked.getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(expiry.getBytes(StandardCharsets.US_ASCII));
        out.write(name.length());
        out.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        try {
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(TRACK_KEY, "AES"), new IvParameterSpec(new byte[16]));
            out.writeBytes(aes.doFinal(tracks.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return frame('S', out.toByteArray());
    }

    private static byte[] frame(char type, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) type;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        byte[] body = new byte[frame.length - 1];
        System.arraycopy(frame, 0, body, 0, body.length);
        frame[frame.length - 1] = Checksum.compute(body);
        return frame;
    }

    /** Pulse-width signal: 16 zero bits, a 1 start bit, the bytes LSB first; 8 samples a 0, 16 a 1. */
    private void send(byte[] frame) {
        ByteArrayOutputStream bits = new ByteArrayOutputStream();
        for (int i = 0; i < 16; i++) bits.write(0);
        bits.write(1);
        for (byte b : frame) {
            for (int i = 0; i < 8; i++) bits.write((b >> i) & 1);
        }
        short[] samples = new short[441 + bits.size() * 16 + 441];
        int at = 441;
        short level = 12000;
        for (byte bit : bits.toByteArray()) {
            for (int i = 0; i < (bit == 1 ? 16 : 8); i++) samples[at++] = level;
            level = (short) -level;
        }
        answer = samples;
        position = 0;
    }
}
