/*
 * Plays one encrypted command as 8-bit stereo PCM audio on the owner's AudioTrack, then arms a
 * timeout for the pending command. The class-wide lock makes plays started from separate threads
 * run one after another, and each keeps the lock through its playback wait. After the lock is
 * released, any running timeout thread is cancelled and a new CommandTimeoutThread is started on a
 * copy of lastCommand with key version 1.
 */
package com.bbpos.bluetooth;

import android.media.AudioTrack;

final class AudioPlayTask implements Runnable {
    private AudioCommandSender owner;
    private final byte[] audioData;

    AudioPlayTask(AudioCommandSender owner, byte[] audioData) {
        this.owner = owner;
        this.audioData = audioData;
    }

    @Override
    public final void run() {
        synchronized(AudioPlayTask.class) {
            if(false) {
                try {
                    owner.audioTrack.write(audioData, 0, audioData.length);
                } catch (Exception e) {
                    ;
                }
            } else {
                // The previous track is stopped and released before a new one is built, so only
                // one track is held at a time.
                if(owner.audioTrack != null) {
                    try {
                        owner.audioTrack.stop();
                        owner.audioTrack.release();
                        owner.audioTrack = null;
                    } catch (Exception e) {
                        ;
                    }
                }

                // 44100 Hz, CHANNEL_OUT_STEREO (12) and ENCODING_PCM_8BIT (3); the buffer must
                // hold the whole clip because mode 0 is static mode.
                int minBufferSize = AudioTrack.getMinBufferSize(44100, 12, 3);
                minBufferSize = Math.max(minBufferSize, audioData.length);
                owner.audioTrack = new AudioTrack(3, 44100, 12, 3, minBufferSize, 0);
                owner.audioTrack.setStereoVolume(1.0F, 1.0F);
                // In static mode the data must be written before play().
                owner.audioTrack.write(audioData, 0, audioData.length);
                owner.audioTrack.play();
            }

            try {
                // 8-bit stereo at 44100 Hz plays 88200 bytes per second; for example, 8820 bytes
                // give 100 ms, and a further 300 ms follows.
                int delay = (int)Math.ceil((double) audioData.length * 1000.0D / 88200.0D);
                Thread.sleep(delay);
                Thread.sleep(300L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if(owner.lastCommand != null && owner.lastCommand instanceof Command) {
            if(owner.sendThread != null) {
                owner.sendThread.cancelled = true;
                owner.sendThread = null;
            }

            Command copiedCommand;
            (copiedCommand = (Command)owner.lastCommand.copy()).setKeyVersion((byte)1);
            owner.sendThread = new CommandTimeoutThread(owner, copiedCommand);
            owner.sendThread.start();
        }
    }
}
