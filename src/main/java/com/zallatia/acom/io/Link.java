package com.zallatia.acom.io;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.zallatia.acom.AudioTrackFactory;
import com.zallatia.acom.Tones;
import IDTech.MSR.XMLManager.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The audio-jack line to the reader. Out: commands played as audio built by the AudioTrackFactory,
 * and between tasks the saved state's steady tone that powers the reader. In: the reply packets
 * the audio input's decoder hands to receive().
 */
public class Link {
	private final AudioTrackFactory factory;
	private final Config config;
	private final BlockingQueue<byte[]> inbox = new LinkedBlockingQueue<byte[]>();
	private SavedState savedState;
	private AudioTrack toneTrack;
	private AudioTrack commandTrack;

	public Link(AudioTrackFactory factory, Config config) {
		this.factory = factory;
		this.config = config;
	}

	public synchronized SavedState getSavedState() {
		return savedState;
	}

	/** Plays the state's tone in a loop until another state (or null, silence) is set. */
	public synchronized void setSavedState(SavedState state) {
		// Setting the current state again leaves the tone playing instead of restarting it.
		if (state == savedState) {
			return;
		}
		release(toneTrack);
		toneTrack = null;
		savedState = state;
		if (state != null) {
			byte[] cycle = Tones.generateTone(state.frequency, config.sampleRate, config.volume);
			// About a tenth of a second of whole cycles, so the loop joins without a jump.
			// Example: 44100 Hz with a 22-frame cycle gives 4410 / 22 = 200 cycles.
			int cycles = Math.max(1, config.sampleRate / 10 / (cycle.length / 2));
			byte[] pcm = new byte[cycle.length * cycles];
			for (int i = 0; i < cycles; i++) {
				System.arraycopy(cycle, 0, pcm, i * cycle.length, cycle.length);
			}
			// MODE_STATIC takes the buffer size as the whole clip, which is written before play.
			toneTrack = new AudioTrack(AudioManager.STREAM_MUSIC, config.sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_8BIT, pcm.length,
					AudioTrack.MODE_STATIC);
			toneTrack.write(pcm, 0, pcm.length);
			// Loop points count frames, and stereo 8-bit is two bytes per frame, hence length / 2.
			// -1 loops until released.
			toneTrack.setLoopPoints(0, pcm.length / 2, -1);
			toneTrack.play();
		}
	}

	/** Plays one command; the track of the previous one is released. */
	public synchronized void write(byte[] command) {
		release(commandTrack);
		commandTrack = factory.createAudioTrack(command, config.sampleRate, config.volume, 0);
		commandTrack.play();
	}

	/** Hands in one packet decoded from the reader's reply. */
	public void receive(byte[] packet) {
		// Not synchronized, since the queue is thread-safe, so the decoder never waits on the
		// audio lock.
		inbox.offer(packet);
	}

	/** The next packet, or null after waiting this long. */
	byte[] read(long millis) throws InterruptedException {
		return inbox.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Drops packets left from an earlier exchange. */
	void clear() {
		inbox.clear();
	}

	/** Silences the line. */
	public synchronized void close() {
		setSavedState(null);
		release(commandTrack);
		commandTrack = null;
	}

	private static void release(AudioTrack track) {
		if (track != null) {
			track.stop();
			track.release();
		}
	}
}
