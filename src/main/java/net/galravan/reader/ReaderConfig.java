package net.galravan.reader;

/**
 * Reader-wide settings read by ToneGenerator.
 */
final class ReaderConfig {
    /** Selects the fast-mode length of the command tones. */
    static boolean fastMode = false;

    /**
     * Holds only static settings, so it is never instantiated.
     */
    private ReaderConfig() {
    }
}
