/*
 * Runs on its own thread while the owner is recording, reading PCM from the owner's recorder and
 * feeding each sample to the decoder, which drives the callback: a finished decode resumes sending
 * and delivers the decoded data, and an active reception pauses sending.
 */
package com.bbpos.app.controller;

final class AudioReadLoop implements Runnable {
  private AudioReceiver owner;

  AudioReadLoop(AudioReceiver o) {
    this.owner = o;
  }

  @Override
  public final void run() {
    byte[] buffer = new byte[4096];
    // number of bytes to discard right after recording starts
    int ignore = 26460;

    while (owner.recording) {
      int bufferReadResult = owner.recorder.read(buffer, 0, buffer.length);
      if (ignore > 0) {
        // Whole reads are dropped, so the read that crosses the limit is discarded as well.
        ignore -= bufferReadResult;
      } else if (bufferReadResult > 0) {
        if (false){
          owner.rawBuffer.write(buffer, 0, bufferReadResult);
        }

        // 16-bit little-endian PCM samples
        for (int i = 0; i < bufferReadResult - 1; i += 2) {
          // Low byte first: bytes 0x34 then 0x12 give the sample 0x1234.
          short sample = (short) ((buffer[i] & 0xFF) | (buffer[i + 1] & 0xFF) << 8);
          if (owner.decoder.decode(sample)) {
            owner.callback.resumeSend();
            owner.callback.onDataReceived(owner.decoder.getData());

          }

          if (owner.decoder.isReceiving()) {
            owner.callback.pauseSend();
          }
        }
      }
    }
  }
}
