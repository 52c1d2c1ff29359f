package com.bbpos.bluetooth;

/**
 * Takes the queued messages of a Bluetooth link one at a time and writes them, waiting while a
 * sent command still waits for its acknowledgement.
 */
final class SendThread extends Thread {
    private final BluetoothConnection owner;
    boolean cancelled = false;

    SendThread(BluetoothConnection owner, byte unused) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (!cancelled && owner.running) {
            CipherBase message = null;
            synchronized (owner.messageQueue) {
                // A command stays at the head of the queue while an acknowledgement is awaited.
                // Nothing behind it overtakes it, so the send order holds.
                if (!owner.messageQueue.isEmpty() && !(owner.messageQueue.get(0) instanceof Command && owner.awaitingAck)) {
                    message = owner.messageQueue.remove(0);
                }
            }
            if (message != null) {
                owner.sendMessageFrame(message);
                continue;
            }
            synchronized (owner.queueLock) {
                try {
                    // The wait is bounded, so a change to cancelled or running is seen within 100
                    // ms even when nobody notifies.
                    owner.queueLock.wait(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
