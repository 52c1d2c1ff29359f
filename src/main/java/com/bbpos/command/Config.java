package com.bbpos.command;

import java.io.File;

/** The serial port the reader is wired to. */
final class Config {
    /**
     * This path is static, so every controller, StatusChecker and SerialConnection read the same
     * one.
     */
    static String path = "/dev/ttyS1";
    final BBDeviceController owner;

    Config(BBDeviceController owner) {
        this.owner = owner;
    }

    /** 1 when the port's device node can be read and written, else 0. */
    static int portState() {
        // Only the file permissions are checked; the port is not opened here.
        File node = new File(path);
        return node.canRead() && node.canWrite() ? 1 : 0;
    }
}
