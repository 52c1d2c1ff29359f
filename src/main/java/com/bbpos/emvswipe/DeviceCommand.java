/*
 * Models one device command as a command byte, a sub-command byte and a payload, and turns it into
 * packet bytes through HexUtil.buildPacket. Equality looks only at the command byte and the
 * payload contents.
 */
package com.bbpos.emvswipe;

final class DeviceCommand extends BaseCommand {
    protected static final byte[] HEADER = new byte[]{ 'S', 0x01, (byte) 0xDB, (byte) 0xC8 };
    protected static final byte[] KEY = new byte[] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    private byte[] payload;

    protected DeviceCommand(byte command, byte[] payload) {
        super(command, (byte) 0);
        // Command 80 alone gets flag 0x80 on top of sub-command 0.
        if (command == 80) {
            setFlag((byte)0x80);
        }
        this.payload = payload;
    }

    /**
     * The copy method uses this form, which sets no flag.
     */
    protected DeviceCommand(byte command, byte subCommand, byte[] payload) {
        super(command, subCommand);
        this.payload = payload;
    }

    protected final byte[] getPayload() {
        return payload;
    }

    @Override
    protected final byte[] toBytes() {
        return HexUtil.buildPacket(getCommand(), getSubCommand(), payload);
    }

    @Override
    protected final BaseCommand copy() {
        // The new command shares this payload array rather than a clone.
        return new DeviceCommand(getCommand(), getSubCommand(), payload);
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof DeviceCommand) {
            DeviceCommand other = (DeviceCommand) obj;
            if(other.getCommand() == getCommand()) {
                // If only one payload is null, reading its length throws and the catch returns
                // false.
                if (other.payload == null && this.payload == null) {
                    return true;
                }
                try {
                    // Example: payloads {1,2} and {1,3} match in length but differ at index 1, so
                    // the result is false.
                    if (other.payload.length == this.payload.length) {
                        for (int i = 0; i < this.payload.length; i++) {
                            if (other.payload[i] != this.payload[i]) {
                                return false;
                            }
                        }
                        return true;
                    }
                    return false;
                } catch(Exception e) {
                    return false;
                }
            }
        }
        return false;
    }
}
