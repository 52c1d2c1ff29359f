/*
 * Waits out a response timeout for one sent frame and, unless cancelled first, either retransmits
 * the frame or gives up. Each retry starts a new thread with the same data, stores it in
 * link.responseTimeoutThread, then calls retransmit. The number of retries depends on state. An
 * active session allows one, and only for two listed firmware versions. Outside EMV mode four are
 * allowed, and in EMV mode one.
 */
package com.bbpos.command;

/** Thread for checking if the response from device is timed out */
final class ResponseTimeoutThread extends Thread {
    int timeoutMs;
    byte[] data;
    boolean cancelled = false;
    int extraDelayMs = 0;
    private CommLink link;

    public ResponseTimeoutThread(CommLink link, byte[] data, int timeoutMs) {
        this.link = link;

        // On a slow link, the caller's value is replaced by 6000 ms, or by 60000 ms when the link
        // is also extra slow. Retries go through this constructor again and get the same override.
        if (CommLink.slowLink) {
            timeoutMs = 6000;
            if (CommLink.extraSlowLink) {
                timeoutMs = 60000;
            }
        }

        this.data = data;
        this.timeoutMs = timeoutMs;
    }

    @Override
    public final void run() {
        // A zero timeout is reported as an error rather than treated as an instant expiry.
        if (timeoutMs == 0) {
            link.deviceController.reportErrorCode(
                    BBDeviceController.ErrorCode.UNKNOWN, "");
            return;
        }

        try {
            // Sleeping in ten slices lets a cancel end the wait early; with 3000 ms, each slice is
            // 300 ms. An interrupt leaves the loop and falls through to the checks below.
            for (int i = 0; !cancelled && i < 10; i++) {
                sleep(timeoutMs / 10);
            }
        } catch (InterruptedException e) {
            // Do nothing
        }

        // Replacement threads are built without this value, so it starts at 0 for them.
        if (extraDelayMs > 0) {
            try {
                for (int i = 0; !cancelled && i < 10; i++) {
                    sleep(extraDelayMs / 10);
                }
            } catch (InterruptedException e) {
                // Do nothing
            }
        }

        if (!cancelled) {
            if (RuntimeFlags.sessionActive) {
                // A retryCount of 0 allows exactly one resend. After that, waiters on link.lock
                // are woken only if the link never became ready, and the session is ended.
                if (link.retryCount <= 0
                        && (AudioRouting.firmwareVersion
                                .equalsIgnoreCase("9.00.13.21")
                                || AudioRouting.firmwareVersion
                                        .equalsIgnoreCase("9.00.12.20"))) {

                    link.retryCount++;
                    link.responseTimeoutThread = new ResponseTimeoutThread(
                            link, data, timeoutMs);
                    link.responseTimeoutThread.start();
                    link.retransmit(data);
                    return;
                }

                if (!link.ready) {
                    synchronized (link.lock) {
                        link.lock.notify();
                    }
                }

                RuntimeFlags.setSessionActive(false);
                return;
            }

            if (!AudioRouting.emvMode) {
                // Counts 0 through 3 each trigger a resend, so four retransmissions come before
                // the TIMEOUT report.
                if (link.retryCount < 4) {
                    if (link.connectionType == BBDeviceController.ConnectionType.AUDIO) {
                        ((AudioLink) link.audioLink).flush();
                    }
                    link.retryCount++;
                    link.responseTimeoutThread = new ResponseTimeoutThread(
                            link, data, timeoutMs);
                    link.responseTimeoutThread.start();
                    link.retransmit(data);
                } else {
                    android.util.Log.d("CommLink", "timeout data: "
                            + ByteUtil.bytesToHex(data));
                    // On giving up, the queue is cleared and audio is stopped before reporting.
                    // The queueLock notify lets the command queue thread recheck its wait
                    // condition.
                    link.clearQueue();
                    if (link.connectionType == BBDeviceController.ConnectionType.AUDIO) {
                        link.stopAudio();
                    }
                    link.deviceController
                            .reportErrorCode(BBDeviceController.ErrorCode.TIMEOUT,
                                    "");


                    if (!link.ready) {
                        synchronized (link.lock) {
                            link.lock.notify();
                        }
                    }

                    synchronized (link.queueLock) {
                        link.queueLock.notify();
                    }
                }


                return;
            }

            if (link.retryCount <= 0) {
                if (link.connectionType == BBDeviceController.ConnectionType.AUDIO) {
                    ((AudioLink) link.audioLink).flush();
                }

                link.retryCount++;
                link.responseTimeoutThread = new ResponseTimeoutThread(link,
                        data, timeoutMs);
                link.responseTimeoutThread.start();
                link.retransmit(data);
                return;
            }


            // In EMV mode, after its single retry, no TIMEOUT is reported; the flag state is
            // reported as false instead.
            link.deviceController.notifyFlagState(false);

            if (!link.ready) {
                synchronized (link.lock) {
                    link.lock.notify();
                }
            }
        }
    }
}
