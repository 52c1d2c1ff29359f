package com.bbpos.emvswipe;

/**
 * What the command queue plays: a command byte, a second byte (flags of a long frame, status of a
 * short one) and the frame as audio.
 */
abstract class QueuedCommand {
    private final byte command;
    private byte subCommand;

    protected QueuedCommand(byte command, byte subCommand) {
        this.command = command;
        this.subCommand = subCommand;
    }

    protected final byte getCommand() {
        return command;
    }

    /**
     * Returns the same byte as getCommand.
     */
    protected final byte getCommandCode() {
        return command;
    }

    protected final byte getSubCommand() {
        return subCommand;
    }

    /**
     * Overwrites the second byte, which is the only field that can change after construction.
     */
    protected final void setFlag(byte flag) {
        subCommand = flag;
    }

    protected abstract byte[] toBytes();

    protected abstract QueuedCommand copy();
}
