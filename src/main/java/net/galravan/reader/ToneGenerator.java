/*
 * Builds raw square-wave audio buffers that encode reader commands. encodeCommand picks a duration
 * from ReaderConfig.fastMode and a frequency per command. generateTonePhased then writes one
 * 2-byte low or high sample per step at 44100 samples per second.
 */
package net.galravan.reader;

import java.io.ByteArrayOutputStream;

final class ToneGenerator {
    private static final int SAMPLING_RATE = 44100;

    private static boolean ready = false;
    private static final char[] inPhaseLow = new char[2];
    private static final char[] inPhaseHigh = new char[]{255, 255};
    private static final char[] antiPhaseLow = new char[]{0, 255};
    private static final char[] antiPhaseHigh = new char[]{255, 0};

    static byte[] encodeCommand(ReaderCommand command, boolean extra) {
        byte[] tone;
        if (command == ReaderCommand.ENABLE_SWIPE) {
            // ENABLE_SWIPE plays 9 kHz when extra is set and 5 kHz otherwise, for 0.6 s in fast
            // mode or 0.2 s otherwise.
            tone = generateTone(ReaderConfig.fastMode ? 0.6000000000000001 : 0.2, extra ? 9 : 5);
        } else if (command == ReaderCommand.GET_KSN) {
            // GET_KSN uses 0.5 kHz with the same durations.
            tone = generateTone(ReaderConfig.fastMode ? 0.6000000000000001 : 0.2, 0.5);
        } else {
            tone = new byte[0];
        }

        return tone;
    }

    private static byte[] generateTone(double seconds, double period) {
        return generateTonePhased(seconds, Phase.IN_PHASE, period);
    }

    private static byte[] generateTonePhased(double seconds, Phase phase, double period) {
        // A zero or negative duration yields an empty buffer.
        if (seconds <= 0) return new byte[0];

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try {
            char[] low = phase == Phase.IN_PHASE ? inPhaseLow : antiPhaseLow;
            char[] high = phase == Phase.IN_PHASE ? inPhaseHigh : antiPhaseHigh;

            byte[] lowSample = new byte[2];
            byte[] highSample = new byte[2];
            // For example, 0.2 s gives 8820 samples, which is 17640 bytes.
            int numSamples = (int) (seconds * SAMPLING_RATE);

            int bi;
            for (bi = 0; bi < low.length; ++bi) {
                lowSample[bi] = (byte) low[bi];
                highSample[bi] = (byte) high[bi];
            }

            // samples per half cycle; period is given in kHz
            double half = 22.05 / period;

            // With period 5, half is 4.41, so the sample index picks the level. Index 0 rounds to
            // 0 and is low, while index 3 gives 0.68, which rounds to 1 and is high.
            for (bi = 0; bi < numSamples; ++bi) {
                double index = bi / half;
                if (((int) Math.round(index)) % 2 == 0) {
                    stream.write(lowSample);
                } else {
                    stream.write(highSample);
                }
            }
        } catch (Exception ex) {
            return new byte[0];
        }

        return stream.toByteArray();
    }
}
