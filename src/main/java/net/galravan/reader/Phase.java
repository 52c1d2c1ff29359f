package net.galravan.reader;

/**
 * Selects which byte pair forms the low and high levels of a generated tone.
 */
enum Phase {

    /** Represents the normal phase of an audio signal. */
    IN_PHASE,

    /** Represents the opposite of the normal phase of an audio signal. */
    ANTI_PHASE
}
