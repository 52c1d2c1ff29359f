package com.bbpos.app.controller;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;

/**
 * One message of the newer protocol, laid out as com.bbpos.command.ProtocolFrame lays it out: a
 * two-byte command code (CommandCode), a byte holding the message type (top two bits) and id (low
 * four bits), a big-endian two-byte length, the data (TLV), and the check byte (Checksum.compute
 * over everything before it). The channel cuts the encoded message into chunks.
 */
final class Command {
    private final byte[] code;
    private final byte type;
    private final byte id;
    private final byte[] data;

    Command(byte[] code, byte type, byte id, byte[] data) {
        this.code = code;
        this.type = type;
        this.id = id;
        // Null data becomes empty, so encode writes a length of zero.
        this.data = data == null ? new byte[0] : data;
    }

    /** Parses an encoded message; returns null when it is short, cut off or its check byte is wrong. */
    static Command decode(byte[] message) {
        // Six bytes is the minimum: two code bytes, one type/id byte, two length bytes and the
        // check byte.
        if (message == null || message.length < 6) {
            return null;
        }
        // Big-endian, so the bytes 0x01 0x2C give a length of 300.
        int length = (message[3] & 0xFF) << 8 | (message[4] & 0xFF);
        // Bytes past length + 6 are ignored.
        if (message.length < length + 6) {
            return null;
        }
        // The check covers the five header bytes plus the data. The check byte sits right after
        // them, at index length + 5.
        byte[] body = new byte[length + 5];
        System.arraycopy(message, 0, body, 0, body.length);
        if (Checksum.compute(body) != message[body.length]) {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(message, 5, data, 0, length);
        // The byte shift sign-extends, so the mask keeps only the top two bits. Bits 4 and 5
        // belong to neither type nor id.
        return new Command(new byte[] {message[0], message[1]}, (byte) (message[2] >> 6 & 0x3), (byte) (message[2] & 0xF), data);
    }

    byte[] getCode() {
        return code;
    }

    byte getType() {
        return type;
    }

    byte getId() {
        return id;
    }

    byte[] getData() {
        return data;
    }

    /** An odd second code byte marks a reader's message; the channel then sends it without a retry timer. */
    boolean needsAck() {
        return (code[1] & 1) == 1;
    }

    byte[] encode() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        os.write(code, 0, code.length);
        // type is masked to two bits and id to four, so higher bits are dropped.
        os.write((type & 0x3) << 6 | (id & 0xF));
        // A data length of 300 is written as 0x01 0x2C.
        os.write(data.length >> 8 & 0xFF);
        os.write(data.length & 0xFF);
        os.write(data, 0, data.length);
        os.write(Checksum.compute(os.toByteArray()));
        return os.toByteArray();
    }
}
