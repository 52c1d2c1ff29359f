package net.galravan.reader;

enum ReaderCommand {

    /** Command used to retrieve the Key Serial Number from the card reader. */
    GET_KSN(0x90),

    /** Command used to enable swiper mode */
    ENABLE_SWIPE(0x90);

    /**
     * The code is accepted but never stored.
     */
    ReaderCommand(int code) {}
}
