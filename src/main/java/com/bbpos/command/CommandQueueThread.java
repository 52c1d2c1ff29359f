package com.bbpos.command;

/** Thread for command queue */
final class CommandQueueThread extends Thread {
    boolean cancelled = false;
    private CommLink link;

    CommandQueueThread(CommLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        while (!cancelled) {
            // Waits while the queue is empty or the link is busy; every producer must notify
            // queueLock or this thread never checks again. The check is made under queueLock, so a
            // notify cannot fall between the check and the wait.
            synchronized (link.queueLock) {
                while (!cancelled
                        && (link.commandQueue.size() <= 0 || link.isBusy())) {
                    try {
                        link.queueLock.wait();
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }

            if (!cancelled) {
                // Frames are taken from the head of the queue, so they are processed in the order
                // they were added.
                link.processFrame((ProtocolFrame) link.commandQueue.remove(0));
            }
        }
    }
}
