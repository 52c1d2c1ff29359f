package net.galravan.reader;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Audio-jack card swiper. Commands go to the reader as ToneGenerator tones on the headset output;
 * the reader's answer comes back on the microphone input and is decoded here.
 * <p>
 * Answer signal: 16-bit mono at 44.1 kHz, one pulse per bit, each pulse of the opposite sign to the
 * one before, {@value #ZERO_PULSE} samples for a 0 and {@value #ONE_PULSE} for a 1, then silence.
 * Frame: at least 8 zero bits, a 1 start bit, then bytes least significant bit first:
 * {@code [type][length hi][length lo][payload][check]}, the check byte being {@link Checksum#compute}
 * of the bytes before it. Types: {@code 'K'} the KSN (10 bytes); {@code 'S'} a swipe (10 KSN bytes,
 * masked PAN length + ASCII, expiry date MMYY in ASCII, cardholder name length + ASCII, encrypted
 * tracks to the end); {@code 'F'} the reader could not read the card's stripe (no payload).
 * <p>
 * Callbacks of a command arrive on the main thread; a stopped command reports nothing more.
 */
public class ReaderController {

    /** What the controller is doing. */
    public enum ReaderControllerState {
        /**
         * No command is running; this also holds after stopReader.
         */
        STATE_IDLE,
        /** A command is out and the reader's answer is awaited. */
        STATE_RECORDING,
        /** The reader's answer is coming in. */
        STATE_DECODING
    }

    /** Why a swipe's answer was rejected. */
    public enum DecodeResult {
        /** The reader could not read the card's stripe. */
        DECODE_SWIPE_FAIL,
        /** The frame's check byte does not match its bytes. */
        DECODE_CRC_ERROR,
        /** The signal did not form a frame. */
        DECODE_COMM_ERROR
    }

    public interface ReaderStateChangedListener {
        void onDevicePlugged();

        void onDeviceUnplugged();

        void onWaitingForDevice();

        void onNoDeviceDetected();

        /** An empty KSN means the reader did not answer in time or its answer was unreadable. */
        void onGetKsnCompleted(String ksn);

        void onWaitingForCardSwipe();

        void onCardSwipeDetected();

        /** Keys: ksn, maskedPAN, expiryDate (MMYY), cardholderName, encTracks (hex). */
        void onDecodeCompleted(HashMap<String, String> decodeData);

        void onDecodeError(DecodeResult decodeResult);

        /** "record failed" when the microphone cannot be opened or read. */
        void onError(String message);

        /** A command stopped because the reader was unplugged or the audio was rerouted. */
        void onInterrupted();

        /** No card was swiped in time. */
        void onTimeout();
    }

    static final String API_VERSION = "1.0";
    static final int SAMPLE_RATE = 44100;
    static final int ZERO_PULSE = 8;
    static final int ONE_PULSE = 16;
    /** Samples quieter than this are silence. */
    static final int LEVEL = 2000;
    /** Silence that ends a frame, in samples. */
    static final int END_GAP = 100;
    /**
     * 8192 bits, which is 1024 bytes.
     */
    static final int MAX_BITS = 8 * 1024;
    /**
     * Timeouts count recorded samples: 44100 is 1 s, and 30 × 44100 is 30 s.
     */
    static final int KSN_TIMEOUT = SAMPLE_RATE;
    static final int SWIPE_TIMEOUT = 30 * SAMPLE_RATE;
    static final byte FRAME_KSN = 'K';
    static final byte FRAME_SWIPE = 'S';
    static final byte FRAME_SWIPE_FAIL = 'F';
    static final int KSN_LENGTH = 10;

    private final Context context;
    private final ReaderStateChangedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeadsetPlugReceiver receiver = new HeadsetPlugReceiver(this);
    private boolean detecting;
    /** Audio output was rerouted away from the jack. */
    volatile boolean noisy;
    /** A headset with a microphone (the reader) is in the jack. */
    volatile boolean micPresent;
    /** Read by the plugin from its event thread, so kept visible across threads. */
    private volatile ReaderControllerState state = ReaderControllerState.STATE_IDLE;
    /** Number of the running command; stopping or starting another one ends it. */
    private volatile int job;

    public ReaderController(Context context, ReaderStateChangedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public String getReaderAPIVersion() {
        return API_VERSION;
    }

    public ReaderControllerState getReaderState() {
        return state;
    }

    /** Turns plug and unplug reports (onDevicePlugged / onDeviceUnplugged) on or off. */
    public void setDetectDeviceChange(boolean detect) {
        // Without this guard, a repeated call would register the receiver twice or unregister one
        // that is not registered, which Android rejects with an exception.
        if (detect == detecting) return;
        detecting = detect;
        if (detect) {
            // The sticky plug broadcast gives the present state at once; its delivery to the
            // receiver then finds no change.
            micPresent = hasMic(context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
            IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(receiver, filter);
            // A plugged reader is reported later by the receiver, not here.
            if (!micPresent) listener.onWaitingForDevice();
        } else {
            context.unregisterReceiver(receiver);
        }
    }

    public boolean isDevicePresent() {
        // Without detection the receiver does not keep micPresent current, so the sticky broadcast
        // is read again. noisy is not refreshed here.
        if (!detecting) {
            micPresent = hasMic(context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG)));
        }
        return micPresent && !noisy;
    }

    /** Asks the reader for its KSN, answered through onGetKsnCompleted. */
    public void getReaderKsn() {
        start(ReaderCommand.GET_KSN, KSN_TIMEOUT);
    }

    /** Arms the reader for one swipe. */
    public void startReader() {
        start(ReaderCommand.ENABLE_SWIPE, SWIPE_TIMEOUT);
    }

    public void stopReader() {
        // A new job number makes the worker's loop end and its posted callbacks be dropped.
        job++;
        // Set at once, so getReaderState reads idle before the worker has noticed.
        state = ReaderControllerState.STATE_IDLE;
    }

    public void deleteReader() {
        stopReader();
        setDetectDeviceChange(false);
    }

    void notifyReady() {
        listener.onDevicePlugged();
    }

    void notifyNotReady() {
        listener.onDeviceUnplugged();
    }

    /** Ends a running command once the reader can no longer be heard. */
    void updateState() {
        // stopReader runs first, so the command's pending callbacks are dropped and only
        // onInterrupted reaches the listener.
        if (state != ReaderControllerState.STATE_IDLE && !isDevicePresent()) {
            stopReader();
            listener.onInterrupted();
        }
    }

    private static boolean hasMic(Intent plug) {
        // Both extras must be 1; a missing extra counts as 0, and a null intent means no plug
        // report.
        return plug != null && plug.getIntExtra("state", 0) == 1 && plug.getIntExtra("microphone", 0) == 1;
    }

    private void start(final ReaderCommand command, final int timeout) {
        if (!isDevicePresent()) {
            listener.onNoDeviceDetected();
            return;
        }
        // Taking a new number also ends any worker that is still running.
        final int id = ++job;
        // Set before the thread starts, so the state reads as recording at once.
        state = ReaderControllerState.STATE_RECORDING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                listen(id, command, timeout);
            }
        }, "ReaderController").start();
    }

    /** Runs a callback on the main thread unless its command has been stopped meanwhile. */
    private void post(final int id, final ReaderControllerState next, final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Only the current command may change the state or reach the listener.
                if (id != job) return;
                state = next;
                if (callback != null) callback.run();
            }
        });
    }

    private void finish(int id, Runnable callback) {
        post(id, ReaderControllerState.STATE_IDLE, callback);
    }

    /** Worker: records, sends the command, waits for the answer frame and reports it. */
    private void listen(int id, ReaderCommand command, int timeout) {
        boolean swipe = command == ReaderCommand.ENABLE_SWIPE;
        // At least 2048 bytes. getMinBufferSize returns a negative error code when it fails, so
        // the maximum also covers that case.
        int size = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), 2048);
        AudioRecord record = null;
        AudioTrack track = null;
        try {
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, size);
            record.startRecording();
            // A microphone that is busy or refused does not start; the throw turns this into
            // onError("record failed").
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                throw new IllegalStateException();
            }
            // Recording starts before the tone, so the start of the answer cannot be missed.
            track = send(command);
            if (swipe) post(id, ReaderControllerState.STATE_RECORDING, new Runnable() {
                @Override
                public void run() {
                    listener.onWaitingForCardSwipe();
                }
            });
            PulseReader pulses = new PulseReader();
            // size is in bytes and each sample takes two.
            short[] buffer = new short[size / 2];
            // Ends without any callback once stopReader or a new command changes job.
            for (int heard = 0; id == job; ) {
                int n = record.read(buffer, 0, buffer.length);
                if (n < 0) throw new IllegalStateException();
                // The timeouts count samples, so the waiting time follows the sample rate.
                heard += n;
                for (int i = 0; i < n; i++) {
                    boolean end = pulses.feed(buffer[i]);
                    // Reported once per frame, on its first loud sample.
                    if (pulses.started && !pulses.reported) {
                        pulses.reported = true;
                        // For a KSN request only the state changes; the listener hears nothing
                        // until the answer.
                        post(id, ReaderControllerState.STATE_DECODING, swipe ? new Runnable() {
                            @Override
                            public void run() {
                                listener.onCardSwipeDetected();
                            }
                        } : null);
                    }
                    if (end) {
                        answer(id, swipe, pulses.bits.toByteArray());
                        return;
                    }
                }
                // Checked only after a whole buffer and only before any pulse, so a timeout can
                // run up to one buffer late. Once an answer has started, the loop waits for it to
                // end.
                if (!pulses.started && heard >= timeout) {
                    finish(id, new Runnable() {
                        @Override
                        public void run() {
                            if (swipe) listener.onTimeout();
                            else listener.onGetKsnCompleted("");
                        }
                    });
                    return;
                }
            }
        } catch (RuntimeException e) {
            finish(id, new Runnable() {
                @Override
                public void run() {
                    listener.onError("record failed");
                }
            });
        } finally {
            // Both devices are released on every path: answer, timeout, stop or error.
            if (record != null) record.release();
            if (track != null) track.release();
        }
    }

    /** Plays the command's tone (8-bit stereo, as ToneGenerator builds it). */
    private static AudioTrack send(ReaderCommand command) {
        byte[] tone = ToneGenerator.encodeCommand(command, false);
        // The buffer equals the tone's length, so one write holds all of it. stop() in stream mode
        // lets the written data play out.
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_8BIT, tone.length, AudioTrack.MODE_STREAM);
        track.play();
        track.write(tone, 0, tone.length);
        track.stop();
        return track;
    }

    /** Decodes a received frame and reports it as the command's answer. */
    private void answer(int id, boolean swipe, byte[] bits) {
        final DecodeResult error;
        final HashMap<String, String> data = new HashMap<String, String>();
        try {
            byte[] frame = decodeFrame(bits);
            // A view of the payload only: it skips the type and the two length bytes and leaves
            // out the check byte. A 14-byte KSN frame gives offset 3 and length 10.
            ByteBuffer in = ByteBuffer.wrap(frame, 3, frame.length - 4);
            byte[] ksn = new byte[KSN_LENGTH];
            if (!swipe) {
                in.get(ksn);
                // Accepted only when the type is 'K' and the payload is exactly 10 bytes. A
                // shorter payload underflows and also ends in "".
                final String value = frame[0] == FRAME_KSN && !in.hasRemaining() ? hex(ksn) : "";
                finish(id, new Runnable() {
                    @Override
                    public void run() {
                        listener.onGetKsnCompleted(value);
                    }
                });
                return;
            }
            if (frame[0] == FRAME_SWIPE_FAIL) throw new FrameError(DecodeResult.DECODE_SWIPE_FAIL);
            if (frame[0] != FRAME_SWIPE) throw new FrameError(DecodeResult.DECODE_COMM_ERROR);
            in.get(ksn);
            data.put("ksn", hex(ksn));
            // The length byte is unsigned, 0 to 255. A length beyond the data underflows, which
            // gives DECODE_COMM_ERROR.
            data.put("maskedPAN", text(in, in.get() & 0xFF));
            data.put("expiryDate", text(in, 4));
            data.put("cardholderName", text(in, in.get() & 0xFF));
            // Whatever is left becomes the tracks, possibly nothing.
            byte[] tracks = new byte[in.remaining()];
            in.get(tracks);
            data.put("encTracks", hex(tracks));
            finish(id, new Runnable() {
                @Override
                public void run() {
                    listener.onDecodeCompleted(data);
                }
            });
            return;
        } catch (FrameError e) {
            error = e.result;
        } catch (BufferUnderflowException e) {
            error = DecodeResult.DECODE_COMM_ERROR;
        }
        finish(id, new Runnable() {
            @Override
            public void run() {
                if (swipe) listener.onDecodeError(error);
                else listener.onGetKsnCompleted("");
            }
        });
    }

    /** The frame's bytes from its bits (see the class comment), check byte included. */
    static byte[] decodeFrame(byte[] bits) throws FrameError {
        int start = 0;
        while (start < bits.length && bits[start] == 0) start++;
        // With no 1 at all, left is -1, and the modulo test below rejects it.
        int left = bits.length - start - 1;
        // A frame needs at least type, two length bytes and the check byte. For example, 8 zeros,
        // the start bit and 32 bits give 4 bytes with an empty payload, as in an 'F' frame.
        if (start < 8 || left % 8 != 0 || left / 8 < 4) throw new FrameError(DecodeResult.DECODE_COMM_ERROR);
        byte[] frame = new byte[left / 8];
        for (int b = 0; b < left; b++) {
            // The bits arrive least significant first: bit b goes to byte b / 8 at position b % 8.
            frame[b / 8] |= bits[start + 1 + b] << (b % 8);
        }
        // The big-endian length must equal the number of payload bytes; for example, 0x00 0x0A for
        // a 10-byte KSN.
        if (((frame[1] & 0xFF) << 8 | (frame[2] & 0xFF)) != frame.length - 4) {
            throw new FrameError(DecodeResult.DECODE_COMM_ERROR);
        }
        if (Checksum.compute(Arrays.copyOf(frame, frame.length - 1)) != frame[frame.length - 1]) {
            throw new FrameError(DecodeResult.DECODE_CRC_ERROR);
        }
        return frame;
    }

    private static String text(ByteBuffer in, int length) {
        byte[] bytes = new byte[length];
        in.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b & 0xFF));
        return out.toString();
    }

    /** A frame the decoder rejects. */
    static final class FrameError extends Exception {
        final DecodeResult result;

        FrameError(DecodeResult result) {
            this.result = result;
        }
    }

    /** Turns microphone samples into bits: one bit per pulse, a pulse being a run of one sign. */
    static final class PulseReader {
        final ByteArrayOutputStream bits = new ByteArrayOutputStream();
        boolean started;
        boolean reported;
        private int sign;
        private int length;
        private int gap;

        /** Returns true when the frame has ended (silence after pulses, or too many bits). */
        boolean feed(short sample) {
            // There are three levels: samples within ±LEVEL count as silence.
            int s = sample > LEVEL ? 1 : sample < -LEVEL ? -1 : 0;
            if (s == 0) {
                // Silence before the first pulse is ignored. After a pulse, END_GAP silent samples
                // end the frame, and that last pulse is counted without the silence.
                if (sign == 0 || ++gap < END_GAP) return false;
                pulse(length);
                return true;
            }
            started = true;
            if (s == sign) {
                // A short dip into silence within a run of one sign stays part of the pulse.
                length += gap + 1;
            } else {
                // The silence before a sign change counts toward the pulse that is ending.
                if (sign != 0) pulse(length + gap);
                sign = s;
                length = 1;
            }
            gap = 0;
            // More than MAX_BITS bits end a frame that never falls silent.
            return bits.size() > MAX_BITS;
        }

        private void pulse(int samples) {
            // The threshold lies halfway between 8 and 16: 12 or more samples make a 1.
            bits.write(samples * 2 >= ZERO_PULSE + ONE_PULSE ? 1 : 0);
        }
    }
}
