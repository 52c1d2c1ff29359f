/*
 * Holds one message of the link protocol and converts it to and from bytes. The wire layout is a
 * 2-byte header, then one byte packing the type (top 2 bits) and id (low 4 bits), then a 2-byte
 * big-endian data length, the data, and one trailing checksum byte computed over everything before
 * it. A frame is flagged when the second header byte is odd.
 */
package com.bbpos.command;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;

/** Class of protocol frames */
final class ProtocolFrame {
    private byte[] header; // 2 bytes
    private byte messageType; // 2 bits
    private byte messageId; // 4 bits
    private byte[] data;
    private boolean flagged;

    protected ProtocolFrame(byte[] header, byte messageType, byte messageId,
            byte[] data) {
        this.header = header;
        this.messageType = messageType;
        this.messageId = messageId;
        this.data = data;

        if (header[1] % 2 == 1) {
            flagged = true;
        }
    }

    protected ProtocolFrame(byte[] frameData) {
        header = new byte[2];
        System.arraycopy(frameData, 0, header, 0,
                Math.min(header.length, frameData.length));
        if (frameData.length > 2) {
            // Example: the byte 0x85 gives type 2 and id 5.
            messageType = (byte) ((frameData[2] >> 6) & 0x3);
            messageId = (byte) ((frameData[2]) & 0xf);
        }
        int length = 0;
        if (frameData.length >= 5) {
            length = ((frameData[3] & 0xff) << 8) | (frameData[4] & 0xff);
        }
        // The data length is capped by the bytes present after offset 5. A length field of 10 in a
        // 7-byte array yields only 2 data bytes, and arrays shorter than 5 bytes give empty data.
        data = new byte[Math.min(length, Math.max(0, frameData.length - 5))];
        System.arraycopy(frameData, Math.min(5, frameData.length), data, 0, data.length);

        if (header[1] % 2 == 1) {
            flagged = true;
        }
    }

    protected final byte[] getHeader() {
        return header;
    }

    protected final byte getMessageType() {
        return messageType;
    }

    protected final byte getMessageId() {
        return messageId;
    }

    protected final byte[] getData() {
        return data;
    }

    protected final boolean isFlagged() {
        return flagged;
    }

    protected final void setMessageId(byte messageId) {
        this.messageId = messageId;
    }

    protected final byte[] serialize() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(this.header, 0, this.header.length);
        // Type and id are masked to their bit widths, so out-of-range values lose their high bits.
        os.write(((messageType & 0x3) << 6) | (messageId & 0xf));
        if (data != null) {
            os.write((data.length >> 8) & 0xff);
            os.write((data.length) & 0xff);
            os.write(data, 0, data.length);
        } else {
            os.write(0);
            os.write(0);
        }
        byte check = Checksum.compute(os.toByteArray());
        os.write(check);
        return os.toByteArray();
    }

    /** Deep copy. */
    protected final ProtocolFrame copy() {
        // Header and data are copied into new arrays, so changes to the copy do not reach this
        // frame. The flag is recomputed from the copied header.
        byte[] h = new byte[header.length];
        System.arraycopy(header, 0, h, 0, h.length);
        byte[] d = null;
        if (data != null) {
            d = new byte[data.length];
            System.arraycopy(data, 0, d, 0, d.length);
        }
        return new ProtocolFrame(h, messageType, messageId, d);
    }

    @Override
    protected final Object clone() {
        return copy();
    }
}
