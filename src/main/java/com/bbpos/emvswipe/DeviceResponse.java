package com.bbpos.emvswipe;

/**
 * A short frame F1 [command] [status] [check]: the device's status for a command, or the host's
 * acknowledgement (status 00) or retry request (status F2) of a frame it received.
 */
final class DeviceResponse extends QueuedCommand {
    protected DeviceResponse(byte command, byte status) {
        super(command, status);
    }

    /**
     * The status byte sits in the subcommand slot of QueuedCommand, so getStatus() and
     * getSubCommand() always return the same byte.
     */
    protected final byte getStatus() {
        return getSubCommand();
    }

    @Override
    protected final byte[] toBytes() {
        return HexUtil.buildShortFrame(getCommand(), getStatus());
    }

    @Override
    protected final QueuedCommand copy() {
        return new DeviceResponse(getCommand(), getStatus());
    }
}
