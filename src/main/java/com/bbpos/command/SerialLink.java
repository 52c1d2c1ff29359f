package com.bbpos.command;

/** A serial session of the facade: the engine starts it clean and drops what was pending at its end. */
final class SerialLink {
    private final BBDeviceController owner;

    SerialLink(BBDeviceController owner) {
        this.owner = owner;
    }

    final void open() {
        // The dispatcher is prepared before any serial traffic, so each session starts clean.
        owner.dispatcher.prepare();
    }

    final void close() {
        owner.dispatcher.reset();
    }
}
