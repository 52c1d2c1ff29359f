/*
 * Frame wraps a command id, a sub code and a byte payload as a Packet, hands its wire encoding to
 * FrameCodec.buildFrame, and counts two frames as equal when their command ids and payload bytes
 * match.
 */
package com.bbpos.task;

final class Frame extends Packet {
    protected static final byte[] header = new byte[] {0x00, 0x00, 0x00, 0x00};
    protected static final byte[] trailer = new byte[] {0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private byte[] payload;

    protected Frame(byte commandId, byte[] payload) {
        super(commandId, (byte)0);
        // command 80 is always sent with sub code 0x80
        if(commandId == 80){
            super.setSubCode((byte) 0x80);
        }
        this.payload = payload;
    }

    protected Frame(byte commandId, byte subCode, byte[] payload) {
        super(commandId, subCode);
        this.payload = payload;
    }

    protected final byte[] getPayload() {
        return this.payload;
    }

    @Override
    protected final byte[] encode(){
        return FrameCodec.buildFrame(super.getCommandId(), super.getSubCode(), payload);
    }

    @Override
    protected final Packet copy(){
        // The three-argument constructor keeps the current sub code as is, including the one
        // forced for command 80; the payload array is shared with the copy, not duplicated.
        return new Frame(super.getCommandId(), super.getSubCode(), payload);
    }

    @Override
    public final boolean equals(Object packet) {
        // The sub code is not compared, so two frames that differ only in sub code are equal.
        if(packet instanceof Frame && (((Frame) packet).getCommandId() == super.getCommandId())){
            if(((Frame) packet).payload == null && payload == null) return true;
            // If exactly one payload is null, reading its length throws and the catch returns
            // false.
            try {
                if(((Frame) packet).payload.length != payload.length)
                    return false;
                for(int i = 0; i < payload.length; i++){
                    if(((Frame) packet).payload[i] != payload[i])
                        return false;
                }
                return true;
            }
            catch(Exception e){
                return  false;
            }
        }
        return false;
    }

    @Override
    protected final Object clone(){
        return copy();
    }
}
