package com.bbpos.app.controller;

/**
 * The command codes of the newer protocol, the same values as com.bbpos.command.CommandCode (the
 * other facade copy's engine): a message is [code0][code1][type<<6|id][lenHi][lenLo][TLV][crc]
 * (see Command). The host sends request codes (second byte even); the reader answers with the
 * same first byte and the second byte plus one, and makes its own requests and reports during a
 * job with the codes 0x70 nn (odd). The codes 0x80 nn and 0x71 nn exist only here.
 *
 * <p>Fields of the reader's messages, as the other copy's engine reads them: DF01 status (00 ok, 01
 * not available, 02 busy, 03 invalid input, 04 timeout), DF54 the data (card data TLV, TLV for the
 * server, APDU answer), DF51 the card check result, DF52 the transaction result, DF53 the text to
 * show (ordinals of CardEvent, TransactionEvent, ConnectionHandler), DF55 the application labels
 * (ASCII, each ended by 00), DF24 an amount. Only here: DF0E the card check mode of WAITING_FOR_CARD,
 * DF56 the battery level, DF57 the phone number entry result (number in DF54), DF58 the PIN entry
 * result (absent: entered).
 */
final class CommandCode {
    private CommandCode() {
    }

    /**
     * These arrays are shared constants, and callers must not write into them.
     */
    static final byte[] NO_OP = {0x10, 0x00};
    static final byte[] GET_DEVICE_INFO = {0x10, 0x02};
    static final byte[] GET_KSN = {0x10, 0x04};
    static final byte[] TLV_COMMAND = {0x10, 0x0A};

    static final byte[] CHECK_CARD = {0x20, 0x02};
    /** Cancels the command whose code is the DF59 value. */
    static final byte[] CANCEL_COMMAND = {0x20, 0x06};
    static final byte[] GET_EMV_CARD_DATA = {0x20, 0x08};

    static final byte[] EMV_START_TRANSACTION = {0x30, 0x02};
    static final byte[] SELECT_APPLICATION = {0x30, 0x04};
    static final byte[] FINAL_CONFIRM = {0x30, 0x06};
    static final byte[] ONLINE_PROCESS_RESULT = {0x30, 0x08};
    static final byte[] TERMINAL_TIME = {0x30, 0x0A};
    static final byte[] VERIFY_ID_RESULT = {0x30, 0x0C};
    static final byte[] SET_AMOUNT = {0x30, 0x0E};

    static final byte[] ENCRYPT_PIN = {0x40, 0x02};
    static final byte[] EXCHANGE_APDU = {0x50, 0x08};

    /** The same requests under the names this facade's request tasks use. */
    static final byte[] START_TRANSACTION = EMV_START_TRANSACTION;
    static final byte[] PROCESS_CARD = CHECK_CARD;
    static final byte[] SEND_PLAIN_DATA = EXCHANGE_APDU;
    static final byte[] CANCEL_TRANSACTION = CANCEL_COMMAND;
    static final byte[] PIN_REQUEST = ENCRYPT_PIN;

    static final byte[] ENCRYPT_DATA = {0x40, 0x08};

    /** Requests only this facade makes (first byte 0x80). */
    static final byte[] GET_PHONE_NUMBER = {(byte) 0x80, 0x02};
    static final byte[] ENABLE_INPUT_AMOUNT = {(byte) 0x80, 0x04};
    static final byte[] DISABLE_INPUT_AMOUNT = {(byte) 0x80, 0x06};
    /** Reads the data block DF59 names: FIRST_DATA_BLOCK the serial number, SECOND_DATA_BLOCK the KSN. */
    static final byte[] SEND_DATA_BLOCK = {(byte) 0x80, 0x08};
    static final byte[] SET_DEVICE_SETTINGS = {(byte) 0x80, 0x0A};
    /**
     * These two are DF59 values naming a data block, not command codes.
     */
    static final byte[] FIRST_DATA_BLOCK = {0x00, 0x01};
    static final byte[] SECOND_DATA_BLOCK = {0x00, 0x02};

    /** Requests and reports the reader makes during a job; the host answers requests with the codes above. */
    static final byte[] REQUEST_SET_AMOUNT = {0x70, 0x01};
    static final byte[] REQUEST_SELECT_APPLICATION = {0x70, 0x03};
    static final byte[] REQUEST_FINAL_CONFIRM = {0x70, 0x05};
    static final byte[] REQUEST_ONLINE_PROCESS = {0x70, 0x07};
    static final byte[] REQUEST_TERMINAL_TIME = {0x70, 0x09};
    static final byte[] REQUEST_DISPLAY_TEXT = {0x70, 0x0B};
    static final byte[] REQUEST_PIN_ENTRY = {0x70, 0x0D};
    static final byte[] TRANSACTION_RESULT = {0x70, 0x0F};
    /** Reports only this facade reads (first byte 0x71). */
    static final byte[] WAITING_FOR_CARD = {0x71, 0x01};
    static final byte[] REQUEST_CLEAR_DISPLAY = {0x71, 0x03};
    static final byte[] REQUEST_VERIFY_ID = {0x71, 0x05};
    static final byte[] BATTERY_LOW = {0x71, 0x07};
    static final byte[] BATCH_DATA = {0x71, 0x09};
    static final byte[] REVERSAL_DATA = {0x71, 0x0B};
    static final byte[] AMOUNT_ENTERED = {0x71, 0x0D};

    /** The code a reader answers a request with. */
    static byte[] responseTo(byte[] request) {
        // Only meaningful for an even request code. For example, CHECK_CARD 20 02 gives 20 03. A
        // second byte of 0xFF would wrap to 0x00.
        return new byte[] {request[0], (byte) (request[1] + 1)};
    }
}
