/*
 * Lists the reader kinds with the ints stored in preferences and given to constructors. It maps
 * between those ints, log names and display names.
 */
package com.ralnenor.models;

public enum ReaderType {
    AUTO_DETECT (0),
    SHUTTLE_READER (1),
    RAMBLER_READER (2),
    WALKER_READER (3);

    /**
     * Stored under LAST_USED_READER_KEY and returned by Reader.getReaderType.
     */
    public final int value;

    ReaderType(int value) {
        this.value = value;
    }


    /**
     * Unknown ints return the caller's fallback, so fromInteger(5, AUTO_DETECT) gives AUTO_DETECT.
     */
    public static ReaderType fromInteger(int value, ReaderType defaultType) {
        switch(value) {
            case 0:
                return AUTO_DETECT;
            case 1:
                return SHUTTLE_READER;
            case 2:
                return RAMBLER_READER;
            case 3:
                return WALKER_READER;
            default:
                return defaultType;
        }
    }

    @Override
    public String toString() {
        // Used in Reader's log lines, where AUTO_DETECT prints "NO READER".
        switch(this) {
            case SHUTTLE_READER:
                return "SHUTTLE";
            case RAMBLER_READER:
                return "RAMBLER";
            case WALKER_READER:
                return "WALKER";
            default:
                return "NO READER";
        }
    }

    public String getPublicName() {
        switch(this) {
            case SHUTTLE_READER:
                return "Shuttle";
            case RAMBLER_READER:
                return "Swipe Reader";
            case WALKER_READER:
                return "EMV Reader";
            default:
                return "No Reader";
        }
    }

    /**
     * Counts AUTO_DETECT too, so it returns 4.
     */
    public int NumberOfReaderSupported() {
        return ReaderType.values().length;
    }
}
