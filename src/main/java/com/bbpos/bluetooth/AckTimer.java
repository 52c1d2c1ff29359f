package com.bbpos.bluetooth;

/**
 * Started when a command is written: unless cancelled by its acknowledgement within a second, the
 * command is written again, up to four times, and then the link reports a timeout.
 */
final class AckTimer extends Thread {
    private final BluetoothConnection owner;
    private boolean cancelled = false;

    AckTimer(BluetoothConnection owner) {
        this.owner = owner;
    }

    static void cancel(AckTimer timer) {
        timer.cancelled = true;
        timer.interrupt();
    }

    @Override
    public final void run() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            return;
        }
        if (cancelled || owner.pendingMessage == null) {
            return;
        }
        if (owner.retryCount < 4) {
            owner.retryCount++;
            owner.sendMessageFrame(owner.pendingMessage);
        } else {
            owner.clearPendingMessage();
            owner.awaitingAck = false;
            owner.controller.onError(ErrorCode.TIMEOUT, "");
        }
    }
}
