/*
 * Stand-in for the audio-jack magstripe reader driven through the IDTech.MSR.uniMag SDK internals
 * (com.zallatia). It listens to what the phone plays (Robolectric's AudioTrack shadow), decodes each
 * command from the four-tone audio that AudioEncoder makes (2 kHz pulses, then 10 cycles a 2-bit
 * symbol at 2400/3000/3400/4000 Hz, low bits first, after a 24-symbol header), and answers through
 * Link.receive: the decoder of the reader's reply audio belongs to the vendor SDK and is not in this
 * code base, so replies enter as packets.
 * Answers: power coming up (a steady 2 kHz tone after silence, loud enough) -> the next power-up
 * packet (ACK 0x06 by default); command 0x00 (swipe request) -> ACK; 0x05 (cancel) -> 0x02; any
 * other command -> the reply the test put in answers under its hex, or nothing.
 */
package com.zallatia.stubs;

import android.media.AudioFormat;
import android.media.AudioTrack;
import com.zallatia.acom.Tones;
import com.zallatia.acom.io.Link;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.shadows.ShadowAudioTrack;

public class AudioJackReader implements ShadowAudioTrack.OnAudioDataWrittenListener {
    private static final int[] SYMBOL_HZ = {2400, 3000, 3400, 4000};
    private final Link link;
    /** Replies by command (upper-case hex). */
    public final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /** Commands decoded, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    /** Packets sent when power comes up, one each time; ACK once they are used up. */
    public final Queue<byte[]> powerUpPackets = new ConcurrentLinkedQueue<>();
    /** The reader comes up only on a tone at least this loud (peak, 0-127). */
    public volatile int minPeak = 0;
    private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();

    public AudioJackReader(Link link) {
        this.link = link;
        ShadowAudioTrack.addAudioDataListener(this);
    }

    public void unplug() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    /** A card goes through the slot: the flag byte, then the track as read. */
    public void swipe(int flag, String track) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(flag);
        out.write(track.getBytes(), 0, track.length());
        link.receive(out.toByteArray());
    }

    @Override
    public void onAudioDataWritten(AudioTrack track, byte[] pcm, AudioFormat format) {
        boolean powered = false;
        for (AudioTrack t : tracks) {
            powered |= t != track && t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
        }
        tracks.add(track);
        byte[] cmd = decode(pcm, format.getSampleRate());
        if (cmd == null) {
            if (!powered && peak(pcm) >= minPeak) {
                byte[] p = powerUpPackets.poll();
                link.receive(p != null ? p : new byte[] {0x06});
            }
            return;
        }
        commands.add(cmd);
        if (cmd.length == 1 && cmd[0] == 0x00) {
            link.receive(new byte[] {0x06});
        } else if (cmd.length == 1 && cmd[0] == 0x05) {
            link.receive(new byte[] {0x02});
        } else {
            byte[] reply = answers.get(Tones.toHexString(cmd));
            if (reply != null) link.receive(reply);
        }
    }

    private static int peak(byte[] pcm) {
        int max = 0;
        for (byte b : pcm) max = Math.max(max, (b & 0xFF) - 128);
        return max;
    }

    /** The command in a command's audio; null for a plain tone. */
    static byte[] decode(byte[] pcm, int rate) {
        int pulse = Math.round(rate / 2000f);
        List<Integer> symbolCycles = new ArrayList<>();
        int last = 0;
        for (int i = 1; i < pcm.length / 2; i++) {
            if ((pcm[2 * i - 2] & 0xFF) < 128 && (pcm[2 * i] & 0xFF) >= 128) {
                int period = i - last;
                last = i;
                if (Math.abs(period - pulse) <= 1) continue;
                int best = 0;
                for (int s = 1; s < 4; s++) {
                    if (Math.abs(period - rate / (double) SYMBOL_HZ[s]) < Math.abs(period - rate / (double) SYMBOL_HZ[best])) best = s;
                }
                symbolCycles.add(best);
            }
        }
        int symbols = symbolCycles.size() / 10 - 24;
        if (symbols <= 0) return null;
        byte[] out = new byte[symbols / 4];
        for (int k = 0; k < out.length * 4; k++) {
            out[k / 4] |= symbolCycles.get((24 + k) * 10) << (2 * (k % 4));
        }
        return out;
    }
}
