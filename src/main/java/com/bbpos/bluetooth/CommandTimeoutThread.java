/*
 * Started by AudioPlayTask once playback ends, with a copy of the pending command. After the
 * sleep, unless the sender set cancelled, it either resends through enqueueCommand, counting the
 * attempt in the sender's shared retryCount, or after four resends reports to WisePadController
 * and clears the pending command.
 */
package com.bbpos.bluetooth;

/**
 * Waits for a reply, then resends or reports failure if not cancelled first.
 */
final class CommandTimeoutThread extends Thread {
    /**
     * Other threads set this to cancel; it is read only once, after the sleep.
     */
    boolean cancelled = false;
    private AudioCommandSender owner;
    private Command command;

    CommandTimeoutThread(AudioCommandSender owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    @Override
    public final void run() {
        int sleepTime = 1000;
        // Commands with over 200 data bytes get 1500 ms instead of 1000 ms.
        if(this.command.getData() != null && this.command.getData().length > 200) {
            sleepTime = 1500;
        }

        try {
            Thread.sleep((long) sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Cancelled means a reply or a newer send arrived; then nothing happens.
        if(!this.cancelled) {
            if(false) {
                if(this.owner.retryCount > 0) {
                    this.owner.clearPending();
                } else {
                    ++this.owner.retryCount;
                    this.owner.enqueueCommand(this.command);
                }
            } else if(this.owner.retryCount >= 4) {
                // Modes 126 and 92 get a false result callback; others get CRC_ERROR if an ack
                // arrived, else TIMEOUT.
                if(this.owner.lastCommand.getMode() == 126) {
                    WisePadController.instance.onReturnCancelCheckCardResult(false);
                } else if(this.owner.lastCommand.getMode() == 92) {
                    WisePadController.instance.onReturnDisableInputAmountResult(false);
                } else if(WisePadController.ackReceived) {
                    WisePadController.instance.onError(ErrorCode.CRC_ERROR, "");
                } else {
                    WisePadController.instance.onError(ErrorCode.TIMEOUT, "");
                }

                // Nulling lastCommand lets the next sendCommand go out.
                this.owner.clearPending();
            } else {
                ++this.owner.retryCount;
                // The resent copy becomes lastCommand and starts another play-then-timeout cycle.
                this.owner.enqueueCommand(this.command);
            }
        }

    }
}
