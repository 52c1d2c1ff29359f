package com.bbpos.command;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The command codes of the newer reader protocol and its link frames: one definition for the
 * host side and for stand-in readers.
 *
 * <p>A message is a {@link ProtocolFrame}: {@code [code0][code1][type<<6|id][lenHi][lenLo][TLV][crc]}.
 * The host sends request codes (second byte even); the reader answers with the same first byte and
 * the second byte plus one, and sends its own requests during a transaction with the codes
 * {@code 0x70 nn}. The message is cut into chunks, each sent as a link frame
 * {@code [h0][h1][lenHi][lenLo][chunk][crc]}: h0 = 0x40 on a resend, low three bits the frame
 * type (0 data or acknowledgement, 6 "send again from index"); h1 = (chunk count - 1) << 4 |
 * chunk index. An empty type-0 frame acknowledges a chunk. Every check byte is
 * {@link Checksum#compute}.
 */
public final class CommandCode {
    private CommandCode() {
    }

    /**
     * Request codes keep the second byte even, so responseTo's plus one never carries into the
     * first byte: 0x10 0x02 is answered by 0x10 0x03.
     */
    public static final byte[] NO_OP = {0x10, 0x00};
    public static final byte[] GET_DEVICE_INFO = {0x10, 0x02};
    public static final byte[] GET_KSN = {0x10, 0x04};
    public static final byte[] READ_TAG = {0x10, 0x06};
    public static final byte[] RAW_DATA = {0x10, 0x08};
    public static final byte[] TLV_COMMAND = {0x10, 0x0A};
    /** Loads a terminal key (DF1C) into the reader. */
    public static final byte[] INJECT_KEY = {0x10, 0x0C};

    public static final byte[] CHECK_CARD = {0x20, 0x02};
    public static final byte[] CHECK_CARD_OPTIONS = {0x20, 0x04};
    /** Cancels the command whose code is the DF59 value. */
    public static final byte[] CANCEL_COMMAND = {0x20, 0x06};
    /**
     * These aliases are the same array instance as CANCEL_COMMAND, so writing into one of them
     * changes every name that points to it.
     */
    public static final byte[] CANCEL_CHECK_CARD = CANCEL_COMMAND;
    public static final byte[] CANCEL_SET_AMOUNT = CANCEL_COMMAND;
    /**
     * The DF59 value that cancels a card check is the check-card request code itself.
     */
    public static final byte[] CANCEL_CHECK_CARD_VALUE = CHECK_CARD;
    public static final byte[] GET_EMV_CARD_DATA = {0x20, 0x08};
    /** The inserted card's balance, load log and transaction log (answers: DF54, the logs one DF56 field a record). */
    public static final byte[] GET_EMV_CARD_BALANCE = {0x20, 0x0A};
    public static final byte[] GET_EMV_LOAD_LOG = {0x20, 0x0C};
    public static final byte[] GET_EMV_TRANSACTION_LOG = {0x20, 0x0E};

    public static final byte[] EMV_START_TRANSACTION = {0x30, 0x02};
    public static final byte[] SELECT_APPLICATION = {0x30, 0x04};
    public static final byte[] FINAL_CONFIRM = {0x30, 0x06};
    public static final byte[] ONLINE_PROCESS_RESULT = {0x30, 0x08};
    public static final byte[] TERMINAL_TIME = {0x30, 0x0A};
    public static final byte[] VERIFY_ID_RESULT = {0x30, 0x0C};
    public static final byte[] SET_AMOUNT = {0x30, 0x0E};
    /** SET_AMOUNT as the int that a DF59 cancel names. */
    public static final int SET_AMOUNT_DATA = 0x300E;

    public static final byte[] ENCRYPT_PIN = {0x40, 0x02};
    public static final byte[] PIN_ENTRY_RESULT = {0x40, 0x04};
    public static final byte[] BYPASS_PIN = {0x40, 0x06};
    public static final byte[] PIN_CANCEL_PARAM = ENCRYPT_PIN;
    public static final byte[] ENCRYPT_DATA = {0x40, 0x08};

    public static final byte[] POWER_ON_ICC = {0x50, 0x02};
    public static final byte[] POWER_OFF_ICC = {0x50, 0x04};
    public static final byte[] SEND_APDU = {0x50, 0x06};
    public static final byte[] EXCHANGE_APDU = {0x50, 0x08};

    public static final byte[] GET_CAPK_LIST = {0x60, 0x02};
    public static final byte[] FIND_CAPK_LOCATION = {0x60, 0x04};
    public static final byte[] GET_EMV_REPORT_LIST = {0x60, 0x06};
    public static final byte[] GET_EMV_REPORT = {0x60, 0x08};
    public static final byte[] UPDATE_CAPK = {0x60, 0x0A};
    /** The CAPK stored at the location DF824A. */
    public static final byte[] GET_CAPK_DETAIL = {0x60, 0x0C};

    /** The same requests under the names the other facade copy uses. */
    public static final byte[] START_TRANSACTION = EMV_START_TRANSACTION;
    public static final byte[] PROCESS_CARD = CHECK_CARD;
    public static final byte[] SEND_PLAIN_DATA = EXCHANGE_APDU;
    public static final byte[] CANCEL_TRANSACTION = CANCEL_COMMAND;
    public static final byte[] PIN_REQUEST = ENCRYPT_PIN;

    /** Requests the reader makes during a transaction; the host answers with the codes above. */
    public static final byte[] REQUEST_SET_AMOUNT = {0x70, 0x01};
    public static final byte[] REQUEST_SELECT_APPLICATION = {0x70, 0x03};
    public static final byte[] REQUEST_FINAL_CONFIRM = {0x70, 0x05};
    public static final byte[] REQUEST_ONLINE_PROCESS = {0x70, 0x07};
    public static final byte[] REQUEST_TERMINAL_TIME = {0x70, 0x09};
    public static final byte[] REQUEST_DISPLAY_TEXT = {0x70, 0x0B};
    public static final byte[] REQUEST_PIN_ENTRY = {0x70, 0x0D};
    public static final byte[] TRANSACTION_RESULT = {0x70, 0x0F};

    /**
     * These are frame types for the low three bits of h0. linkFrame masks the type with 0x7, so a
     * type above 7 loses its high bits.
     */
    public static final int FRAME_DATA = 0;
    public static final int FRAME_RESEND_FROM = 6;

    /** The code a reader answers a request with. */
    public static byte[] responseTo(byte[] request) {
        // Only the second byte changes, so 0x20 0x02 becomes 0x20 0x03. A second byte of 0xFF
        // would wrap to 0x00 and leave the first byte as it is.
        return new byte[] {request[0], (byte) (request[1] + 1)};
    }

    /** Cuts a message into chunks of at most chunkSize bytes (at most 16 chunks fit a header). */
    public static List<byte[]> split(byte[] message, int chunkSize) {
        List<byte[]> chunks = new ArrayList<byte[]>();
        // An empty message gives no chunks, not one empty chunk. chunkSize must be positive,
        // because with 0 the offset never advances. For example, 10 bytes in chunks of 4 give
        // chunks of 4, 4 and 2 bytes.
        for (int offset = 0; offset < message.length; offset += chunkSize) {
            byte[] chunk = new byte[Math.min(chunkSize, message.length - offset)];
            System.arraycopy(message, offset, chunk, 0, chunk.length);
            chunks.add(chunk);
        }
        return chunks;
    }

    /** One link frame: chunk index of count chunks, with its check byte. */
    public static byte[] linkFrame(int type, boolean resend, int count, int index, byte[] chunk) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Bit 6 marks a resend.
        out.write((resend ? 0x40 : 0) | (type & 0x7));
        // The count is stored minus one in four bits, so 1 to 16 chunks fit: a count of 17 wraps
        // to 1 and an index of 16 wraps to 0. For example, index 2 of 3 chunks gives (2 << 4) | 2
        // = 0x22.
        out.write(((count - 1) & 0xF) << 4 | (index & 0xF));
        // The length is two big-endian bytes, so a chunk must stay below 65536 bytes.
        out.write((chunk.length >> 8) & 0xFF);
        out.write(chunk.length & 0xFF);
        out.write(chunk, 0, chunk.length);
        // The check byte covers the four header bytes and the chunk, which is everything written
        // so far.
        out.write(Checksum.compute(out.toByteArray()));
        return out.toByteArray();
    }

    /** The empty frame that acknowledges chunk index (type 0) or asks to send again from it (type 6). */
    public static byte[] ackFrame(int type, int count, int index) {
        // An acknowledgement is never marked as a resend, and its length field is zero.
        return linkFrame(type, false, count, index, new byte[0]);
    }

    /**
     * The length of the first whole, correctly checked link frame at the start of data, or -1
     * while it is incomplete, or 0 when its check byte is wrong.
     */
    public static int frameLength(byte[] data) {
        // The shortest frame is five bytes: four header bytes and the check byte.
        if (data.length < 5) {
            return -1;
        }
        int length = ((data[2] & 0xFF) << 8) | (data[3] & 0xFF);
        // A frame whose length field is n needs n + 5 bytes; for example, a length of 3 needs 8.
        // Bytes after that belong to the next frame and stay with the caller.
        if (data.length < length + 5) {
            return -1;
        }
        byte[] frame = new byte[length + 4];
        System.arraycopy(data, 0, frame, 0, frame.length);
        // 0 can never be a real length, because a frame is at least 5 bytes, so callers must not
        // treat it as a count of bytes to consume.
        return Checksum.compute(frame) == data[frame.length] ? length + 5 : 0;
    }
}
