/*
 * Captures microphone audio for a channel. start opens a 44.1 kHz mono 16-bit recorder and spawns
 * an AudioReadLoop that reads the fields shared here; stop clears the recording flag, waits for
 * that loop to end, then stops and releases the recorder. A static lock makes setup and teardown
 * take turns across every instance.
 */
package com.bbpos.app.controller;

import android.media.AudioRecord;

import java.io.ByteArrayOutputStream;

final class AudioReceiver extends ChannelReader {

  AudioRecord recorder;
  protected volatile boolean recording = false;
  AudioDecoder decoder;
  CommChannel callback;
  private Thread thread;
  /**
   * Fifty times the platform minimum for mono 16-bit PCM at 44100 Hz (channel mask 16, encoding
   * 2).
   */
  private static final int bufferSize =
      AudioRecord.getMinBufferSize(44100, 16, 2) * 50;
  private static final Object lock = new Object();
  private boolean enabled = false;
  ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();

  protected AudioReceiver(CommChannel c) {
    this.callback = c;
    initDecoder();
  }

  protected final void initDecoder() {
    decoder = new AudioDecoder(DecoderMode.SILENCE, AudioState.decoderChannels,
        44100, AudioState.decoderFrameSize, null, AudioState.decoderOptions);
  }

  @Override
  protected final void start() {
    // A second start while recording returns without making another recorder or thread.
    if (recording) {
      return;
    }

    synchronized(lock) {
      recording = true;
      recorder = new AudioRecord(AudioState.audioSource, 44100, 16, 2, bufferSize);

      // give the recorder a moment to initialize once
      if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
        try {
          Thread.sleep(200);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }

      // Still uninitialized after the one pause, so release it and clear the flag so that a later
      // start can try again.
      if (recorder.getState() == AudioRecord.STATE_UNINITIALIZED) {
        recorder.release();
        recorder = null;
        recording = false;
        throw new IllegalStateException("AudioRecord not initialized");
      }

      recorder.startRecording();
    }

    thread = new Thread(new AudioReadLoop(this));
    thread.start();
  }

  @Override
  protected final void stop() {
    synchronized(AudioReceiver.lock) {
      recording = false;
      if (thread != null) {
        try {
          // Joining before the release keeps the loop from reading a released recorder.
          thread.join();
        } catch (InterruptedException e) {

        }
      }

      if (recorder != null) {
        try {
          recorder.stop();
        } catch (Exception e) {

        }
        recorder.release();
        recorder = null;
      }
    }
  }
}
