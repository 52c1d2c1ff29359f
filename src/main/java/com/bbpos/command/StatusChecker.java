package com.bbpos.command;

/** The serial port's state as the serial-port library sees it. */
final class StatusChecker {
    private final Config config;
    private boolean enabled;

    StatusChecker(Config config) {
        this.config = config;
    }

    /** 1 when the port can be used. */
    final int getState() {
        // This is the same check as Config.portState; the enabled flag does not change the answer.
        return Config.portState();
    }

    /** The port is taken for the reader. */
    final void isEnabled() {
        enabled = true;
    }

    /** The port is given back. */
    final void isDisabled() {
        enabled = false;
    }
}
