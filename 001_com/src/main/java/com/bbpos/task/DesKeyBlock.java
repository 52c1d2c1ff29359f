package com.bbpos.task;

/**
 * A Packet that carries only a command id and a sub-code. encode passes both to
 * FrameCodec.buildShortFrame, and copy and clone each return a new DesKeyBlock built from the same
 * two values.
 */
final class DesKeyBlock extends Packet
{

    protected static final byte ivData[] = {
        (byte)-31, (byte)65, (byte)-90, (byte)27, (byte)-18, (byte)-4, (byte)29, (byte)23
    };
    protected static final byte keyData[] = {
        (byte)0, (byte)0, (byte)0, (byte)0
    };

    protected DesKeyBlock(byte byte0, byte byte1)
    {
        super(byte0, byte1);
    }

    @Override
    protected final byte[] encode()
    {
        return FrameCodec.buildShortFrame(getCommandId(), getSubCode());
    }

    @Override
    protected final Packet copy()
    {
        return new DesKeyBlock(getCommandId(), getSubCode());
    }

    @Override
    protected final Object clone()
    {
        return copy();
    }

}
