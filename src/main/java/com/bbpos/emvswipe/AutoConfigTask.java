/*
 * The candidate, the probe and the reply state all pass through static fields of Constants. For
 * each candidate it stores the setting, rebuilds the audio track, sends the probe and polls
 * PENDING_SEND, which the reply side clears.
 */
package com.bbpos.emvswipe;

import java.util.Random;

/**
 * Finds audio settings the reader understands: for each candidate (volume offset and track mode)
 * it sends an echo frame 0x4A with 8 random bytes and waits up to 1.5 s for the reader to return
 * them in 0x4B. The first candidate that echoes is saved and reported; none gives
 * PHONE_NOT_SUPPORTED, and stopAutoConfig (which releases busy) gives INTERRUPTED.
 */
final class AutoConfigTask implements Runnable {
    /**
     * Five offsets times two modes gives 10 candidates, and every offset is tried with commandMode
     * true before any with false.
     */
    private static final int[] VOLUME_OFFSETS = {0, 1, 2, 3, 4};
    private static final boolean[] COMMAND_MODES = {true, false};
    private final EmvSwipeDriver controller;

    AutoConfigTask(EmvSwipeDriver controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        EmvSwipeDriver.autoConfigActive = true;
        Constants.setBusy(true);
        int total = VOLUME_OFFSETS.length * COMMAND_MODES.length;
        int tried = 0;
        Random random = new Random();
        for (boolean commandMode : COMMAND_MODES) {
            for (int volumeOffset : VOLUME_OFFSETS) {
                // Busy is checked only between candidates, so a stop is noticed after the current
                // wait ends.
                if (!Constants.busy) {
                    EmvSwipeDriver.autoConfigActive = false;
                    controller.notifyAutoConfigError(EmvSwipeController.AutoConfigError.INTERRUPTED);
                    return;
                }
                Constants.commandMode = commandMode;
                Constants.volumeOffset = volumeOffset;
                // The track is rebuilt so that the new commandMode is in effect before the probe
                // plays.
                EmvSwipeDriver.commandQueue.reloadSettings();
                byte[] probe = new byte[8];
                random.nextBytes(probe);
                // The payload is COMMAND_PREFIX followed by the 8 probe bytes, 9 bytes in all.
                byte[] payload = new byte[probe.length + 1];
                payload[0] = Constants.COMMAND_PREFIX;
                System.arraycopy(probe, 0, payload, 1, probe.length);
                Constants.expectedPayload = probe;
                Constants.payloadMatched = false;
                Constants.PENDING_SEND = true;
                // Leftover frames and any in-flight command from the last candidate are dropped
                // first.
                EmvSwipeDriver.commandQueue.clear();
                EmvSwipeDriver.sendCommand(new DeviceCommand((byte) 0x4A, payload));
                // The loop polls at most 30 times, 50 ms apart, and stops early once
                // setPayloadMatched or clearPendingSend clears PENDING_SEND; interrupts are
                // ignored.
                for (int waited = 0; waited < 1500 && Constants.PENDING_SEND; waited += 50) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                    }
                }
                tried++;
                // Example: after the 3rd candidate, progress is 100.0 * 3 / 10 = 30.0.
                controller.notifyAutoConfigProgress(100.0 * tried / total);
                if (Constants.payloadMatched) {
                    String settings = Constants.currentSettings();
                    Constants.release();
                    EmvSwipeDriver.autoConfigActive = false;
                    Constants.update(settings);
                    controller.notifyAutoConfigCompleted(false, settings);
                    return;
                }
            }
        }
        Constants.release();
        EmvSwipeDriver.autoConfigActive = false;
        // The defaults are applied in memory, and the saved string is left as it was.
        Constants.reset();
        controller.notifyAutoConfigError(EmvSwipeController.AutoConfigError.PHONE_NOT_SUPPORTED);
    }
}
