package com.bbpos.emvswipe;

/**
 * A long frame: command, flags, then a payload with a two-byte length.
 */
abstract class BaseCommand extends QueuedCommand {
    protected BaseCommand(byte command, byte flags) {
        super(command, flags);
    }

    /**
     * The flags are kept in the sub command slot of QueuedCommand.
     */
    protected final byte getFlags() {
        return getSubCommand();
    }

    protected abstract byte[] getPayload();

    /**
     * A null payload counts as length 0.
     */
    protected final int getPayloadLength() {
        return getPayload() == null ? 0 : getPayload().length;
    }

    @Override
    protected abstract BaseCommand copy();
}
