/*
 * Sends commands to the reader as audio. Each cipher is encrypted and handed to an AudioPlayTask
 * on a new thread, which plays it and then arms a CommandTimeoutThread. Only one Command may be
 * pending at a time: lastCommand holds it until onResponse sees a matching mode or clearPending
 * runs. retryLast resends the pending command a limited number of times before reporting a CRC
 * error. sendThread and audioTrack are shared with AudioPlayTask, and every send, retry or clear
 * cancels the current timeout thread first.
 */
package com.bbpos.bluetooth;

import android.media.AudioTrack;

import java.util.ArrayList;

final class AudioCommandSender {
    protected static final byte[] cipherNameEnd = new byte[]{(byte)100, (byte)100, (byte)105, (byte)110, (byte)103, (byte)0};
    private boolean stopped;
    Command lastCommand;
    CommandTimeoutThread sendThread;
    AudioTrack audioTrack;
    /**
     * Set to 0 by sendCommand and raised by retryLast, so a command gets one send plus at most
     * four resends; at 4, the next retryLast reports CRC_ERROR instead.
     */
    int retryCount;

    protected final boolean sendCommand(CipherBase cipher) {
        // A Command is refused (false) while another Command is still pending, but a non-Command
        // cipher is always sent.
        if(this.lastCommand == null || !(cipher instanceof Command)) {
            if(cipher instanceof Command) {
                this.stopped = false;
            }

            this.retryCount = 0;
            this.enqueueCommand(cipher);
            return true;
        } else {
            return false;
        }
    }

    final void enqueueCommand(CipherBase cipher) {
        if(this.sendThread != null) {
            this.sendThread.cancelled = true;
            this.sendThread = null;
        }

        if(cipher instanceof Command) {
            this.lastCommand = (Command)cipher;
        }

        byte[] commandData = cipher.encrypt();
        Thread audioThread = new Thread(new AudioPlayTask(this, commandData));
        audioThread.start();
        ArrayList<Object> commandLog = new ArrayList<Object>();
        commandLog.add(cipher);
        if(commandLog.size() > 20) {
            commandLog.remove(0);
        }
    }

    protected final byte getLastCommandCode() {
        return this.lastCommand != null?this.lastCommand.getMode():-1;
    }

    protected final void clearPending() {
        this.lastCommand = null;
        if(this.sendThread != null) {
            this.sendThread.cancelled = true;
            this.sendThread = null;
        }

    }

    protected final void onResponse(DesCipher cipher) {
        // Grouped as (pending && same mode) || keyVersion == -15, so a -15 key version clears the
        // pending command even when the modes differ or nothing is pending.
        if(this.lastCommand != null && cipher.getMode() == this.lastCommand.getMode() || cipher.getKeyVersion() == -15) {
            this.clearPending();
        }
    }

    protected final void retryLast() {
        if(this.lastCommand != null) {
            if(this.sendThread != null) {
                this.sendThread.cancelled = true;
                this.sendThread = null;
            }

            Command pendingCommand = this.lastCommand;
            AudioCommandSender sender = this;
            // Clearing first leaves lastCommand null when the limit is hit; for a resend,
            // enqueueCommand sets it again.
            this.clearPending();
            if(sender.retryCount >= 4) {
                WisePadController.instance.onError(ErrorCode.CRC_ERROR, "");
            } else {
                ++sender.retryCount;
                sender.enqueueCommand(pendingCommand);
            }

        }
    }

    static {
        byte[] tailMarker = new byte[]{(byte)-60, (byte)75, (byte)-122, (byte)110};
    }

}
