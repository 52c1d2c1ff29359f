/*
 * Decodes response frames from a card-reader device and turns each one into a call on an
 * EmvSwipeController2 listener. handlePacket dispatches on the frame's command id. Most branches
 * read fixed payload offsets or map a status byte to an enum, then call storeCommand, which
 * remembers the frame and sends a control code back through the listener, and then post the
 * result. Multi-frame responses are gathered by readSegmentedString or by the 0x43 branch, and
 * both share the buffer and partIndex fields, so a part sequence for one command must finish
 * before another begins. An exception thrown while a frame is decoded is caught and reported
 * through sendFlaggedCode, and a command id that matches no branch starts a FirmwareInfoParser
 * thread.
 */
package com.bbpos.task;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * Holds per-connection decoding state: the last acknowledged frame, which is used to spot repeats,
 * and the part counters for multi-frame responses. Create one instance per listener, because that
 * state is not shared between instances.
 */
final class ResponseHandler {

    /**
     * Ascending voltage thresholds with 101 entries, indexes 0 to 100. The device-info branch
     * reports as the battery percentage the index of the last entry that the measured voltage
     * strictly exceeds. For example, 3.5 V exceeds 3.397, 3.442 and 3.475 but not 3.5, which gives
     * 2. Anything at or below 3.442 gives 0, and anything above 4.092 gives 100.
     */
    private static final double[] batteryVoltages = {3.397, 3.442, 3.475, 3.5, 3.518, 3.534, 3.546, 3.555, 3.565, 3.573, 3.579, 3.584, 3.588, 3.596, 3.601, 3.605, 3.609, 3.613, 3.618, 3.621, 3.626, 3.629, 3.634, 3.637, 3.641, 3.644, 3.648, 3.651, 3.654, 3.657, 3.661, 3.663, 3.665, 3.669, 3.672, 3.675, 3.678, 3.681, 3.684, 3.688, 3.692, 3.695, 3.698, 3.702, 3.706, 3.71, 3.714, 3.717, 3.721, 3.726, 3.73, 3.734, 3.738, 3.743, 3.748, 3.753, 3.758, 3.763, 3.768, 3.773, 3.778, 3.784, 3.787, 3.795, 3.801, 3.806, 3.812, 3.819, 3.823, 3.83, 3.837, 3.843, 3.85, 3.856, 3.862, 3.869, 3.877, 3.884, 3.889, 3.899, 3.907, 3.914, 3.922, 3.932, 3.94, 3.948, 3.955, 3.966, 3.975, 3.982, 3.993, 4.002, 4.011, 4.022, 4.033, 4.043, 4.054, 4.066, 4.077, 4.092, 4.11};

    /**
     * Receives every decoded result, error and control code. It is also used to acknowledge frames
     * through storeCommand.
     */
    EmvSwipeController2 listener;
    /**
     * Collects the data bytes of multi-part responses. readSegmentedString and the 0x43 branch
     * both use it. It is reset only when a part numbered 1 arrives, so stale bytes from an
     * unfinished sequence stay until then.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Number of parts accepted so far in the current multi-part sequence. A part is accepted only
     * when its number equals partIndex + 1. The 0x07 branch, readSegmentedString and the 0x43
     * branch all share this counter.
     */
    private int partIndex = 0;
    /**
     * Command id of the last frame passed to storeCommand. handlePacket compares it with the
     * incoming command to detect a repeated frame, and reset sets it back to zero.
     */
    private byte lastCommand;
    /**
     * Payload of the last stored frame. It is compared byte for byte, and null counts as equal to
     * null, when checking for a repeat.
     */
    private byte[] lastData;
    /**
     * Text parts of a 0x07 response. A new list is created on part 1 and handed to postStrings
     * once the final part arrives. It stays null until the first part 1 is seen.
     */
    private ArrayList<String> stringParts;

    /**
     * Keeps the listener that every decoded result and acknowledgement is sent to.
     */
    protected ResponseHandler(EmvSwipeController2 listener) {
        this.listener = listener;
    }

    /**
     * Decodes one frame and reports it to the listener. The method is synchronized because the
     * branches read and update the shared part counters, the buffer and the last-frame fields. A
     * branch normally calls storeCommand before posting, so the device is acknowledged first.
     * Branches that return without storeCommand send no acknowledgement and leave the last-frame
     * state unchanged.
     */
    protected final synchronized void handlePacket(Frame frame) {
        // The id is read before the try block so the catch block can still flag the command when
        // decoding fails.
        byte cmdId = frame.getCommandId();

        // Repeated frame (same command and data as the last one): acknowledge again without handling it.
        if (frame.getSubCode() != 0 && cmdId == lastCommand
                && arrayEquals(frame.getPayload(), lastData)) {
            // A frame with a non-zero sub-code, the same command and an equal payload is
            // acknowledged again but not posted a second time. A frame with sub-code 0 is never
            // treated as a repeat.
            storeCommand(frame);
            return;
        }

        // Short or malformed payloads cause array index or length exceptions in the branches
        // below. These exceptions fall through to the catch block, which flags the command instead
        // of posting a result.
        try {
            // ── card detect (0x7b) ──
            if (cmdId == 0x7b) {
                byte[] payload = frame.getPayload();
                // The first payload byte is the card status. An empty payload throws here and ends
                // up in the catch block.
                byte cardStatus = payload[0];

                if (cardStatus == 0x00) {
                    // no card detected
                    storeCommand(frame);
                    listener.postCardMode(CardStatus.NONE);
                    return;
                }
                if (cardStatus == 0x01) {
                    // ICC
                    storeCommand(frame);
                    listener.postCardMode(CardStatus.ICC);
                    return;
                }
                if (cardStatus == 0x02) {
                    // not an ICC
                    storeCommand(frame);
                    listener.postCardMode(CardStatus.NOT_ICC);
                    return;
                }
                if (cardStatus == 0x03) {
                    // bad swipe
                    storeCommand(frame);
                    listener.postCardMode(CardStatus.BAD_SWIPE);
                    return;
                }
                if (cardStatus == 0x04) {
                    // MCR card data
                    byte[] data = new byte[payload.length - 1];
                    System.arraycopy(payload, 1, data, 0, data.length);
                    CardData cd = new CardData(data);
                    storeCommand(frame);
                    listener.postCardModeWithData(CardStatus.MCR, cd.toHashtable());
                    return;
                }
                if (cardStatus == 0x05) {
                    // mag-head read fail
                    storeCommand(frame);
                    listener.postCardMode(CardStatus.MAG_HEAD_FAIL);
                    return;
                }
                if (cardStatus == 0x06) {
                    // no response
                    storeCommand(frame);
                    listener.postCardMode(CardStatus.NO_RESPONSE);
                    return;
                }
                if (cardStatus == 0x07) {
                    // track2-only card data
                    byte[] data = new byte[payload.length - 1];
                    System.arraycopy(payload, 1, data, 0, data.length);
                    CardData cd = new CardData(data);
                    storeCommand(frame);
                    listener.postCardModeWithData(CardStatus.TRACK2_ONLY, cd.toHashtable());
                    return;
                }
                if (cardStatus == 0x08) {
                    // NFC track2 data
                    byte[] data = new byte[payload.length - 1];
                    System.arraycopy(payload, 1, data, 0, data.length);
                    CardData cd = new CardData(data);
                    storeCommand(frame);
                    listener.postCardModeWithData(CardStatus.NFC_TRACK2, cd.toHashtable());
                    return;
                }
                if (cardStatus == 0x09) {
                    // use ICC card, optionally with card data
                    if (payload.length > 1) {
                        // When the frame carries bytes after the status, they are parsed as card
                        // data the same way as in the MCR case. Otherwise only the mode is posted.
                        byte[] data = new byte[payload.length - 1];
                        System.arraycopy(payload, 1, data, 0, data.length);
                        CardData cd = new CardData(data);
                        storeCommand(frame);
                        listener.postCardModeWithData(CardStatus.USE_ICC_CARD, cd.toHashtable());
                        return;
                    }
                    storeCommand(frame);
                    listener.postCardMode(CardStatus.USE_ICC_CARD);
                    return;
                }
                // Status 0x0a is reported as an invalid-input error rather than as a card mode.
                if (cardStatus == 0x0a) {
                    storeCommand(frame);
                    listener.postError(ErrorCode.INPUT_INVALID);
                    return;
                }
                // Any other status byte is dropped without storeCommand, so no control code goes
                // back and the repeat check still refers to the previous frame.
                return;
            }

            // ── 0x87: message code ──
            if (cmdId == (byte) 0x87) {
                byte[] payload = frame.getPayload();
                // The payload length selects the form of the reply. One byte means success when it
                // is zero and failure otherwise. Ten bytes mean success with data, posted as their
                // hex text.
                if (payload.length == 1) {
                    if (payload[0] == 0x00) {
                        storeCommand(frame);
                        listener.postMessageCode(MessageCode.SUCCESS);
                    } else {
                        storeCommand(frame);
                        listener.postMessageCode(MessageCode.FAIL);
                    }
                } else if (payload.length == 10) {
                    storeCommand(frame);
                    listener.postMessageCodeData(MessageCode.SUCCESS, FrameCodec.bytesToHex(payload));
                } else {
                    // Any other length is flagged without being stored, so the frame is not
                    // acknowledged.
                    listener.sendFlaggedCode(cmdId);
                }
                return;
            }

            // ── 0x05: device busy ──
            if (cmdId == 0x05) {
                // The device reports busy. The frame is acknowledged and the listener is told,
                // with no payload read.
                storeCommand(frame);
                listener.onBusy();
                return;
            }

            // ── 0x07: multi-part display string ──
            if (cmdId == 0x07) {
                byte[] payload = frame.getPayload();
                // Byte 0 is the total part count and byte 1 is this part's number, both read as 0
                // to 255.
                int totalParts = payload[0] & 0xFF;
                int partNum = payload[1] & 0xFF;

                // Part 1 starts a new list and resets the shared part counter, which discards any
                // unfinished sequence.
                if (partNum == 1) {
                    stringParts = new ArrayList<>();
                    partIndex = 0;
                }
                // A part that does not follow the last accepted one is ignored silently. It is
                // neither stored nor flagged, unlike in readSegmentedString.
                if (partIndex + 1 != partNum) {
                    return;
                }

                ByteArrayOutputStream strBuf = new ByteArrayOutputStream();
                // The text runs from byte 2 up to the first zero byte or the end of the payload.
                // For example, the bytes 'O','K',0,'X' give "OK". new String decodes with the
                // platform default charset.
                for (int i = 2; i < payload.length && payload[i] != 0; i++) {
                    strBuf.write(payload[i]);
                }

                if (partNum != 1) {
                    stringParts.add(new String(strBuf.toByteArray()));
                }
                partIndex++;

                storeCommand(frame);
                // The list is posted only after the part whose number equals the total. Earlier
                // parts are acknowledged but produce no callback.
                if (partNum == totalParts) {
                    listener.postStrings(stringParts);
                }
                return;
            }

            // ── 0x0b: sync done ──
            if (cmdId == 0x0b) {
                storeCommand(frame);
                listener.onSyncDone();
                return;
            }

            // ── 0x09: device info ──
            if (cmdId == 0x09) {
                // The device-info payload is positional. Byte 1 holds track support, bytes 2 to 7
                // hold hardware, bootloader and firmware versions, bytes 8 and 9 hold USB and
                // charging flags, and bytes 10 and 11 hold the battery reading. Optional fields
                // follow, and each is read only when the payload is long enough. Byte 1 sets the
                // three track flags only for the values 0x0c, 0x17 and 0x7b. Byte 13, when
                // present, overrides them.
                byte[] payload = frame.getPayload();
                final Hashtable<String, String> info = new Hashtable<>();
                String hwVersion = "";
                String pinKsn = "";
                String trackKsn = "";
                String emvKsn = "";
                String bluetoothId = "";
                String csn = "";

                // parse supported tracks from byte[1]
                if (payload[1] == 0x0c) {
                    info.put("isSupportedTrack1", "true");
                    info.put("isSupportedTrack2", "true");
                    info.put("isSupportedTrack3", "false");
                } else if (payload[1] == 0x17) {
                    info.put("isSupportedTrack1", "false");
                    info.put("isSupportedTrack2", "true");
                    info.put("isSupportedTrack3", "true");
                } else if (payload[1] == 0x7b) {
                    info.put("isSupportedTrack1", "true");
                    info.put("isSupportedTrack2", "true");
                    info.put("isSupportedTrack3", "true");
                }

                // The hardware version is written as decimal "major.minor", for example bytes 1
                // and 3 give "1.3". If either byte is 0xff the version stays empty, and that also
                // stops batteryPercentage from being added.
                if (payload[2] != (byte) 0xff && payload[3] != (byte) 0xff) {
                    hwVersion = (payload[2] & 0xff) + "." + (payload[3] & 0xff);
                }

                // The bootloader and firmware versions use the same decimal "major.minor" form,
                // read from bytes 4–5 and 6–7.
                String bootloader = (payload[4] & 0xff) + "." + (payload[5] & 0xff);
                String firmware = (payload[6] & 0xff) + "." + (payload[7] & 0xff);

                // Only the value 1 counts as true. Any other byte means not connected or not
                // charging.
                boolean usbConnected = payload[8] == 0x1;
                boolean charging = payload[9] == 0x1;

                byte[] battBytes = new byte[2];
                System.arraycopy(payload, 10, battBytes, 0, battBytes.length);
                // Bytes 10 and 11 are read as one big-endian number through their hex text and
                // scaled by 69 * 3 / (47 * 5). For example, 0x4335 (17205) gives 15155.04.
                double rawBatt = Integer.parseInt(FrameCodec.bytesToHex(battBytes), 16) / 47.0 * 69.0 / 5.0 * 3.0;
                // The scaled reading is divided by 4.096, rounded to a whole number and divided by
                // 1000, giving volts with three decimals. For example, 15155.04 / 4.096 = 3699.96,
                // which rounds to 3700 and gives 3.7.
                double battVoltage = Math.round(rawBatt / 4.096) / 1000.0;

                if (payload.length >= 13) {
                    // Byte 12 is appended to the firmware version as one character. It is added
                    // after a dot when the major version is above 8, or when it is exactly 8 and
                    // the minor version is above 2. Otherwise it is joined directly. For example,
                    // firmware 9.1 with '5' becomes "9.1.5", and 8.2 becomes "8.25".
                    if ((payload[6] & 0xff) > 8) {
                        firmware = firmware + "." + new String(new byte[]{payload[12]});
                    } else if ((payload[6] & 0xff) < 8) {
                        firmware = firmware + new String(new byte[]{payload[12]});
                    } else if ((payload[7] & 0xff) > 2) {
                        firmware = firmware + "." + new String(new byte[]{payload[12]});
                    } else {
                        firmware = firmware + new String(new byte[]{payload[12]});
                    }
                }

                // The NFC entry starts empty, so the key is always present, and it becomes "true"
                // or "false" only when byte 13 exists.
                info.put("isSupportedNfc", "");
                // Byte 13 is a bit mask: 0x10 means NFC, 0x04 track 3, 0x02 track 2 and 0x01 track
                // 1. Each bit replaces whatever byte 1 set for that track.
                if (payload.length >= 14) {
                    if ((byte) (payload[13] & 0x10) != 0) {
                        info.put("isSupportedNfc", "true");
                    } else {
                        info.put("isSupportedNfc", "false");
                    }
                    if ((byte) (payload[13] & 0x04) != 0) {
                        info.put("isSupportedTrack3", "true");
                    } else {
                        info.put("isSupportedTrack3", "false");
                    }
                    if ((byte) (payload[13] & 0x02) != 0) {
                        info.put("isSupportedTrack2", "true");
                    } else {
                        info.put("isSupportedTrack2", "false");
                    }
                    if ((byte) (payload[13] & 0x01) != 0) {
                        info.put("isSupportedTrack1", "true");
                    } else {
                        info.put("isSupportedTrack1", "false");
                    }
                }

                // With at least 56 bytes, three 10-byte KSNs sit at offsets 14, 24 and 34, and a
                // 12-byte id at 44. Each is kept as hex text, so each KSN is 20 characters.
                if (payload.length >= 56) {
                    byte[] ksnPin = new byte[10];
                    System.arraycopy(payload, 14, ksnPin, 0, ksnPin.length);
                    pinKsn = FrameCodec.bytesToHex(ksnPin);

                    byte[] ksnTrack = new byte[10];
                    System.arraycopy(payload, 24, ksnTrack, 0, ksnTrack.length);
                    trackKsn = FrameCodec.bytesToHex(ksnTrack);

                    byte[] ksnEmv = new byte[10];
                    System.arraycopy(payload, 34, ksnEmv, 0, ksnEmv.length);
                    emvKsn = FrameCodec.bytesToHex(ksnEmv);

                    byte[] btId = new byte[12];
                    System.arraycopy(payload, 44, btId, 0, btId.length);
                    bluetoothId = FrameCodec.bytesToHex(btId);

                    // When the PIN KSN starts with 888888 and the track KSN starts with 8001 to
                    // 8008, the PIN KSN's first six hex characters are replaced by the track KSN's
                    // first four plus "01". For example, track "8003…" and PIN "888888AB…" give
                    // "800301AB…", still 20 characters long.
                    if (pinKsn.startsWith("888888")
                            && (trackKsn.startsWith("8001") || trackKsn.startsWith("8002")
                                    || trackKsn.startsWith("8003") || trackKsn.startsWith("8004")
                                    || trackKsn.startsWith("8005") || trackKsn.startsWith("8006")
                                    || trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
                        pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
                    }
                }

                if (!hwVersion.equals("")) {
                    int battPct = 0;
                    // The loop stops at the first threshold the voltage does not exceed, so
                    // battPct holds the last exceeded index. For example, 3.7 V passes 3.698 at
                    // index 42 but not 3.702, which gives 42.
                    for (int i = 0; i < batteryVoltages.length && battVoltage > batteryVoltages[i]; i++) {
                        battPct = i;
                    }
                    info.put("batteryPercentage", String.valueOf(battPct));
                }

                // The older layout has a fixed 10-byte CSN at offsets 64 to 73, read only when the
                // payload reaches 74 bytes.
                int csnByteCount = 10;
                if (payload.length >= 74) {
                    byte[] csnBytes = new byte[10];
                    System.arraycopy(payload, 64, csnBytes, 0, csnBytes.length);
                    csn = FrameCodec.bytesToHex(csnBytes);
                }
                // Offset 74 holds a length byte for a variable-length CSN that follows it. When
                // that length is positive and fits, the variable CSN replaces the fixed one.
                int formatIdOffset = 64 + csnByteCount; // 74
                if (payload.length >= formatIdOffset + 1) {
                    int csnLen = payload[formatIdOffset];
                    int cursor = formatIdOffset + 1;
                    if (csnLen > 0) {
                        // When the declared CSN length runs past the end of the payload, the
                        // command is flagged and no device info is posted or acknowledged.
                        if (payload.length >= cursor + csnLen) {
                            byte[] csnBytes = new byte[csnLen];
                            System.arraycopy(payload, cursor, csnBytes, 0, csnBytes.length);
                            csn = FrameCodec.bytesToHex(csnBytes);
                        } else {
                            listener.sendFlaggedCode(cmdId);
                            return;
                        }
                    }
                    cursor += csnLen;

                    // The byte right after the variable CSN is the format id. It is stored as two
                    // hex digits and also appended to the firmware version after a dot. For
                    // example, with a CSN length of 8 it is read from offset 83.
                    if (payload.length >= cursor + 1) {
                        String formatId = FrameCodec.byteToHex(payload[cursor]);
                        info.put("formatID", formatId);
                        firmware = firmware + "." + FrameCodec.byteToHex(payload[cursor]);
                    } else {
                        info.put("formatID", "");
                    }
                } else {
                    info.put("formatID", "");
                }

                // Every key is always added, so listeners can read any of them without a null
                // check. Fields the payload did not carry are empty strings.
                info.put("bootloaderVersion", bootloader);
                info.put("firmwareVersion", firmware);
                info.put("isUsbConnected", usbConnected + "");
                info.put("isCharging", charging + "");
                info.put("batteryLevel", battVoltage + "");
                info.put("hardwareVersion", hwVersion);
                info.put("pinKsn", pinKsn);
                info.put("trackKsn", trackKsn);
                info.put("emvKsn", emvKsn);
                info.put("uid", bluetoothId);
                info.put("csn", csn);
                info.put("terminalSettingVersion", "");
                info.put("deviceSettingVersion", "");
                info.put("productID", "");
                info.put("vendorID", "");

                // The frame is acknowledged only after the whole payload has been parsed. A parse
                // failure above therefore leaves it unacknowledged.
                storeCommand(frame);
                listener.postDeviceInfo(info);
                return;
            }

            // ── 0x0d: data ready ──
            if (cmdId == 0x0d) {
                // The device reports that data is ready. The frame is acknowledged and the
                // listener is told, with no payload read.
                storeCommand(frame);
                listener.onDataReady();
                return;
            }

            // ── 0x0f: line display ──
            if (cmdId == 0x0f) {
                // readSegmentedString returns the hex text of all reassembled parts, but only when
                // the final part arrives. It returns null for earlier or out-of-order parts, and
                // it has already acknowledged accepted parts.
                String line = readSegmentedString(frame);
                if (line != null) {
                    // Text not starting with FF61 is posted as it is. Text with that prefix is
                    // treated as a wrapped message that carries its own check byte.
                    if (!line.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
                        listener.postLine(line);
                        return;
                    }

                    final byte[] rawLine = FrameCodec.hexToBytes(line);
                    // The LRC covers every byte except the first and the last, and the last byte
                    // is the expected value. For example, a 6-byte message is checked over bytes 1
                    // to 4 against byte 5.
                    byte[] dataPortion = new byte[rawLine.length - 2];
                    System.arraycopy(rawLine, 1, dataPortion, 0, dataPortion.length);
                    if (Checksum.computeLrc(dataPortion) != rawLine[rawLine.length - 1]) {
                        listener.postError(ErrorCode.CRC_ERROR);
                        return;
                    }
                    // After the check passes, the whole message is parsed by CardDataMessage, and
                    // only its finalMessage entry is posted.
                    Hashtable<String, String> inner = new CardDataMessage(FrameCodec.hexToBytes(line)).toHashtable();
                    listener.postLine(inner.get("finalMessage"));
                    return;
                }
                return;
            }

            // ── 0x15: string display ──
            if (cmdId == 0x15) {
                // Uses the same reassembly, FF61 test and LRC check as the line branch above, but
                // posts through postString.
                String str = readSegmentedString(frame);
                if (str != null) {
                    if (!str.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
                        listener.postString(str);
                        return;
                    }

                    final byte[] rawStr = FrameCodec.hexToBytes(str);
                    byte[] dataPortion = new byte[rawStr.length - 2];
                    System.arraycopy(rawStr, 1, dataPortion, 0, dataPortion.length);
                    if (Checksum.computeLrc(dataPortion) != rawStr[rawStr.length - 1]) {
                        listener.postError(ErrorCode.CRC_ERROR);
                        return;
                    }
                    Hashtable<String, String> inner = new CardDataMessage(FrameCodec.hexToBytes(str)).toHashtable();
                    listener.postString(inner.get("finalMessage"));
                    return;
                }
                return;
            }

            // ── 0x17: value display ──
            if (cmdId == 0x17) {
                // The reassembled hex text is posted as the value with no further checks.
                String value = readSegmentedString(frame);
                if (value != null) {
                    listener.postValue(value);
                }
                return;
            }

            // ── 0x19: status display ──
            if (cmdId == 0x19) {
                // Uses the same reassembly and LRC check as the line branch. After the check, the
                // posted status is cut from the hex text rather than parsed by CardDataMessage.
                String status = readSegmentedString(frame);
                if (status != null) {
                    if (!status.toUpperCase(Locale.ENGLISH).startsWith("FF61")) {
                        listener.postStatus(status);
                        return;
                    }

                    final byte[] rawStatus = FrameCodec.hexToBytes(status);
                    byte[] dataPortion = new byte[rawStatus.length - 2];
                    System.arraycopy(rawStatus, 1, dataPortion, 0, dataPortion.length);
                    if (Checksum.computeLrc(dataPortion) != rawStatus[rawStatus.length - 1]) {
                        listener.postError(ErrorCode.CRC_ERROR);
                        return;
                    }
                    // Bytes 2 and 3 of the wrapped message give the content length in bytes, read
                    // big-endian.
                    int len = ((rawStatus[2] & 0xff) << 8) | (rawStatus[3] & 0xff);
                    // The content starts at byte 4, which is hex character 8, and takes two
                    // characters per byte. For example, a length of 3 selects characters 8 to 13,
                    // which are bytes 4 to 6.
                    String trimmed = status.substring(8, 8 + (len << 1));
                    listener.postStatus(trimmed);
                    return;
                }
                return;
            }

            // ── 0x11: EMV result ──
            if (cmdId == 0x11) {
                byte[] payload = frame.getPayload();
                // The result byte is read as 0 to 255 and mapped to an EmvResult. Code 0x0e is
                // reported as an input error instead, and codes without a mapping are flagged
                // without being acknowledged.
                int resultVal = payload[0] & 0xFF;
                EmvResult emvResult;
                if (resultVal == 0x00) {
                    emvResult = EmvResult.APPROVED;
                } else if (resultVal == 0x01) {
                    emvResult = EmvResult.TERMINATED;
                } else if (resultVal == 0x02) {
                    emvResult = EmvResult.DECLINED;
                } else if (resultVal == 0x03) {
                    emvResult = EmvResult.CANCEL;
                } else if (resultVal == 0x04) {
                    emvResult = EmvResult.CAPK_FAIL;
                } else if (resultVal == 0x05) {
                    emvResult = EmvResult.NOT_ICC;
                } else if (resultVal == 0x06) {
                    emvResult = EmvResult.CARD_BLOCKED;
                } else if (resultVal == 0x07) {
                    emvResult = EmvResult.DEVICE_ERROR;
                } else if (resultVal == 0x08) {
                    emvResult = EmvResult.CARD_NOT_SUPPORTED;
                } else if (resultVal == 0x09) {
                    emvResult = EmvResult.MISSING_MANDATORY_DATA;
                } else if (resultVal == 0x0a) {
                    emvResult = EmvResult.NO_EMV_APPS;
                } else if (resultVal == 0x0b) {
                    emvResult = EmvResult.INVALID_ICC_DATA;
                } else if (resultVal == 0x0c) {
                    emvResult = EmvResult.CONDITION_NOT_SATISFIED;
                } else if (resultVal == 0x0d) {
                    emvResult = EmvResult.APPLICATION_BLOCKED;
                } else if (resultVal == 0x0e) {
                    storeCommand(frame);
                    listener.postError(ErrorCode.INPUT_INVALID);
                    return;
                } else if (resultVal == 0x14) {
                    emvResult = EmvResult.ICC_CARD_REMOVED;
                } else {
                    listener.sendFlaggedCode(cmdId);
                    return;
                }
                // The detail table passed with the result is always empty here.
                Hashtable<String, String> detail = new Hashtable<>();
                storeCommand(frame);
                listener.postEmvResult(emvResult, detail);
                return;
            }

            // ── 0x1b: label display ──
            if (cmdId == 0x1b) {
                String label = readSegmentedString(frame);
                if (label != null) {
                    listener.postLabel(label);
                }
                return;
            }

            // ── 0x1d: serial ──
            if (cmdId == 0x1d) {
                byte[] serialBytes = frame.getPayload();
                String serial = FrameCodec.bytesToHex(serialBytes);
                storeCommand(frame);
                listener.postSerial(serial);
                return;
            }

            // ── 0x81: timeout ──
            if (cmdId == (byte) 0x81) {
                storeCommand(frame);
                listener.onTimeout();
                return;
            }

            // ── 0x21: display message ──
            if (cmdId == 0x21) {
                byte[] payload = frame.getPayload();
                DisplayMessage msg;
                // The code is read as a signed int. The branches map 0x01 to 0x1b and 31 (0x1f) to
                // display messages.
                int msgCode = payload[0];
                if (msgCode == 0x01) {
                    msg = DisplayMessage.AMOUNT;
                } else if (msgCode == 0x02) {
                    msg = DisplayMessage.AMOUNT_OK_OR_NOT;
                } else if (msgCode == 0x03) {
                    msg = DisplayMessage.APPROVED;
                } else if (msgCode == 0x04) {
                    msg = DisplayMessage.CALL_YOUR_BANK;
                } else if (msgCode == 0x05) {
                    msg = DisplayMessage.CANCEL_OR_ENTER;
                } else if (msgCode == 0x06) {
                    msg = DisplayMessage.CARD_ERROR;
                } else if (msgCode == 0x07) {
                    msg = DisplayMessage.DECLINED;
                } else if (msgCode == 0x08) {
                    msg = DisplayMessage.ENTER_AMOUNT;
                } else if (msgCode == 0x09) {
                    msg = DisplayMessage.ENTER_PIN;
                } else if (msgCode == 0x0a) {
                    msg = DisplayMessage.INCORRECT_PIN;
                } else if (msgCode == 0x0b) {
                    msg = DisplayMessage.INSERT_CARD;
                } else if (msgCode == 0x0c) {
                    msg = DisplayMessage.NOT_ACCEPTED;
                } else if (msgCode == 0x0d) {
                    msg = DisplayMessage.PIN_OK;
                } else if (msgCode == 0x0e) {
                    msg = DisplayMessage.PLEASE_WAIT;
                } else if (msgCode == 0x0f) {
                    msg = DisplayMessage.PROCESSING_ERROR;
                } else if (msgCode == 0x10) {
                    msg = DisplayMessage.REMOVE_CARD;
                } else if (msgCode == 0x11) {
                    msg = DisplayMessage.USE_CHIP_READER;
                } else if (msgCode == 0x12) {
                    msg = DisplayMessage.USE_MAG_STRIPE;
                } else if (msgCode == 0x13) {
                    msg = DisplayMessage.TRY_AGAIN;
                } else if (msgCode == 0x14) {
                    msg = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                } else if (msgCode == 0x15) {
                    msg = DisplayMessage.TRANSACTION_TERMINATED;
                } else if (msgCode == 0x16) {
                    msg = DisplayMessage.TRY_ANOTHER_INTERFACE;
                } else if (msgCode == 0x17) {
                    msg = DisplayMessage.ONLINE_REQUIRED;
                } else if (msgCode == 0x18) {
                    msg = DisplayMessage.PROCESSING;
                } else if (msgCode == 0x19) {
                    msg = DisplayMessage.WELCOME;
                } else if (msgCode == 0x1a) {
                    msg = DisplayMessage.PRESENT_ONLY_ONE_CARD;
                } else if (msgCode == 0x1b) {
                    msg = DisplayMessage.CAPK_LOADING_FAILED;
                } else if (msgCode == 31) {
                    msg = DisplayMessage.LAST_PIN_TRY;
                } else {
                    // An unmapped code is still acknowledged, but nothing is shown.
                    storeCommand(frame);
                    return;
                }
                storeCommand(frame);
                listener.showDisplay(msg);
                return;
            }

            // ── 0x23: OK ──
            if (cmdId == 0x23) {
                // The device reports OK. The frame is acknowledged and the listener is told, with
                // no payload read.
                storeCommand(frame);
                listener.onOk();
                return;
            }

            // ── 0x25: cancel ──
            if (cmdId == 0x25) {
                // The device reports cancel. The frame is acknowledged and the listener is told,
                // with no payload read.
                storeCommand(frame);
                listener.onCancel();
                return;
            }

            // ── 0x27: KSN and card data ──
            if (cmdId == 0x27) {
                byte[] cardData = frame.getPayload();
                // An empty payload is acknowledged and posted as a failed read with empty values.
                if (cardData == null || cardData.length == 0) {
                    storeCommand(frame);
                    listener.postCardData4(false, "", "", 0);
                    return;
                }

                // The last payload byte is a checksum over all the bytes before it. It is
                // compared, as 0 to 255, with Checksum.computeSum, and a mismatch is acknowledged
                // and reported as an unknown error.
                byte[] checksumSlice = new byte[cardData.length - 1];
                System.arraycopy(cardData, 0, checksumSlice, 0, checksumSlice.length);
                if ((cardData[cardData.length - 1] & 0xff) != Checksum.computeSum(checksumSlice)) {
                    storeCommand(frame);
                    listener.postError(ErrorCode.UNKNOWN);
                    return;
                }

                // The layout is a 10-byte KSN, a 2-byte big-endian length, the track data and then
                // the checksum byte.
                byte[] ksn = new byte[10];
                System.arraycopy(cardData, 0, ksn, 0, ksn.length);
                int trackLen = (((cardData[10] & 0xff) << 8) | (cardData[11] & 0xff));
                // The track data size comes from the payload length and not from trackLen, which
                // is only passed on. For example, a 40-byte payload gives 27 data bytes, at
                // offsets 12 to 38.
                byte[] track2Data = new byte[cardData.length - 13];
                System.arraycopy(cardData, 12, track2Data, 0, track2Data.length);

                storeCommand(frame);
                listener.postCardData4(true, FrameCodec.bytesToHex(ksn),
                        FrameCodec.bytesToHex(track2Data), trackLen);
                return;
            }

            // ── 0x29: flag ──
            if (cmdId == 0x29) {
                // A zero byte posts true, and any other value posts false.
                byte flagVal = frame.getPayload()[0];
                storeCommand(frame);
                if (flagVal == 0x00) {
                    listener.postFlag(true);
                } else {
                    listener.postFlag(false);
                }
                return;
            }

            // ── 0x77: data tagged 0x21 or 0x1b ──
            if (cmdId == 0x77) {
                byte[] encData = frame.getPayload();
                // An empty payload is acknowledged and posted as an empty raw string.
                if (encData == null || encData.length == 0) {
                    storeCommand(frame);
                    listener.postRaw("");
                    return;
                }

                // The trailing checksum byte is verified the same way as in the 0x27 branch before
                // any field is read.
                byte[] checksumSlice = new byte[encData.length - 1];
                System.arraycopy(encData, 0, checksumSlice, 0, checksumSlice.length);
                if ((encData[encData.length - 1] & 0xff) != Checksum.computeSum(checksumSlice)) {
                    storeCommand(frame);
                    listener.postError(ErrorCode.UNKNOWN);
                    return;
                }

                // Byte 0 is a tag, byte 1 gives the data length and the data starts at byte 2. A
                // length that runs past the payload throws and is flagged by the catch block.
                byte[] dataBytes = new byte[encData[1] & 0xff];
                System.arraycopy(encData, 2, dataBytes, 0, dataBytes.length);

                storeCommand(frame);
                // Tag 0x21 goes to postPayload and tag 0x1b to postRawB. Any other tag is reported
                // as an unknown error after the frame has been acknowledged.
                if (encData[0] == 0x21) {
                    listener.postPayload(FrameCodec.bytesToHex(dataBytes));
                } else if (encData[0] == 0x1b) {
                    listener.postRawB(FrameCodec.bytesToHex(dataBytes));
                } else {
                    listener.postError(ErrorCode.UNKNOWN);
                }
                return;
            }

            // ── 0x79: track data, sent in parts ──
            if (cmdId == 0x79) {
                byte[] trackData = frame.getPayload();
                // An empty payload is acknowledged and posted as a failed read, before any attempt
                // to treat it as a part.
                if (trackData == null || trackData.length == 0) {
                    storeCommand(frame);
                    listener.postCardData3(false, "", 0);
                    return;
                }

                String hexStr = readSegmentedString(frame);
                if (hexStr != null) {
                    // The reassembled bytes are a 2-byte big-endian length, the track data and a
                    // final checksum byte. For example, 20 bytes give 17 data bytes.
                    final byte[] hexBytes = FrameCodec.hexToBytes(hexStr);
                    byte[] checksumSlice = new byte[hexBytes.length - 1];
                    System.arraycopy(hexBytes, 0, checksumSlice, 0, checksumSlice.length);
                    if ((hexBytes[hexBytes.length - 1] & 0xff) != Checksum.computeSum(checksumSlice)) {
                        // On a checksum failure the parts have already been acknowledged by
                        // readSegmentedString, so only the error is posted.
                        listener.postError(ErrorCode.UNKNOWN);
                        return;
                    }

                    int trackLen = (((hexBytes[0] & 0xff) << 8) | (hexBytes[1] & 0xff));
                    byte[] track2Data = new byte[hexBytes.length - 3];
                    System.arraycopy(hexBytes, 2, track2Data, 0, track2Data.length);
                    listener.postCardData3(true, FrameCodec.bytesToHex(track2Data), trackLen);
                }
                return;
            }

            // ── 0x2d: result text ──
            if (cmdId == 0x2d) {
                // An empty payload is acknowledged and posted as failure. Otherwise the text is
                // posted as hex once every part has arrived.
                byte[] resultData = frame.getPayload();
                if (resultData == null || resultData.length == 0) {
                    storeCommand(frame);
                    listener.postResultText(false, "");
                    return;
                }

                String resultStr = readSegmentedString(frame);
                if (resultStr != null) {
                    listener.postResultText(true, resultStr);
                }
                return;
            }

            // ── 0x37: extended result text ──
            if (cmdId == 0x37) {
                byte[] resultData = frame.getPayload();
                if (resultData == null || resultData.length == 0) {
                    storeCommand(frame);
                    listener.postResultTextInt(false, "", 0);
                    return;
                }

                // The first two bytes form a big-endian number and the rest is posted as hex text.
                // A 1-byte payload throws and is flagged.
                int extVal = ((resultData[0] & 0xff) << 8) | (resultData[1] & 0xff);
                byte[] textBytes = new byte[resultData.length - 2];
                System.arraycopy(resultData, 2, textBytes, 0, textBytes.length);

                storeCommand(frame);
                listener.postResultTextInt(true, FrameCodec.bytesToHex(textBytes), extVal);
                return;
            }

            // ── 0x39: ack ──
            if (cmdId == 0x39) {
                // A zero byte posts true, and any other value posts false.
                byte ackVal = frame.getPayload()[0];
                storeCommand(frame);
                if (ackVal == 0x00) {
                    listener.postAck(true);
                } else {
                    listener.postAck(false);
                }
                return;
            }

            // ── 0x41: encrypted PIN block ──
            if (cmdId == 0x41) {
                byte[] pinData = frame.getPayload();
                // The payload starts with a 10-byte KSN followed by an 8-byte block, both posted
                // as hex. Any further bytes are ignored, and a payload shorter than 18 bytes
                // throws and is flagged.
                byte[] ksnBytes = new byte[10];
                System.arraycopy(pinData, 0, ksnBytes, 0, ksnBytes.length);
                byte[] epbBytes = new byte[8];
                System.arraycopy(pinData, 10, epbBytes, 0, epbBytes.length);

                storeCommand(frame);
                Hashtable<String, String> pinResult = new Hashtable<>();
                pinResult.put("epb", FrameCodec.bytesToHex(epbBytes));
                pinResult.put("ksn", FrameCodec.bytesToHex(ksnBytes));
                listener.postEpbData(pinResult);
                return;
            }

            // ── 0x43: KSN and encrypted data, sent in parts with a trailing checksum ──
            if (cmdId == 0x43) {
                byte[] encPayload = frame.getPayload();
                // A payload of a single byte is reported as a communication error.
                if (encPayload.length == 1) {
                    storeCommand(frame);
                    listener.postError(ErrorCode.COMM_ERROR);
                    return;
                }

                // Each part carries its own trailing checksum, which is verified before the part
                // header is read. A failed part is acknowledged and reported, and it does not
                // advance the sequence.
                byte[] checksumSlice = new byte[encPayload.length - 1];
                System.arraycopy(encPayload, 0, checksumSlice, 0, checksumSlice.length);
                if ((encPayload[encPayload.length - 1] & 0xff) != Checksum.computeSum(checksumSlice)) {
                    storeCommand(frame);
                    listener.postError(ErrorCode.UNKNOWN);
                    return;
                }

                // After the checksum byte is removed, bytes 0 and 1 are the total part count and
                // the part number, and the data starts at byte 2. The buffer and the counter
                // shared with readSegmentedString hold the progress.
                int totalParts = checksumSlice[0] & 0xFF;
                int partNum = checksumSlice[1] & 0xFF;
                if (partNum == 1) {
                    buffer.reset();
                    partIndex = 0;
                }
                String encHex;
                // An out-of-order part is flagged and not acknowledged.
                if (partIndex + 1 != partNum) {
                    listener.sendFlaggedCode(frame.getCommandId());
                    encHex = null;
                } else {
                    // Only the part data is added to the buffer, without the two header bytes or
                    // the checksum.
                    buffer.write(checksumSlice, 2, checksumSlice.length - 2);
                    partIndex++;
                    storeCommand(frame);
                    if (partNum == totalParts) {
                        encHex = FrameCodec.bytesToHex(buffer.toByteArray());
                    } else {
                        encHex = null;
                    }
                }

                if (encHex != null) {
                    Hashtable<String, String> encResult = new Hashtable<>();
                    // In the assembled hex, the first 20 characters (10 bytes) are the KSN and the
                    // rest is the encrypted data.
                    encResult.put("ksn", encHex.substring(0, 20));
                    encResult.put("encData", encHex.substring(20));
                    listener.postEncryptedData(true, encResult);
                    return;
                }
                // Whenever no complete result was produced, including after an out-of-order part,
                // an EncryptedDataPartTask runs on a new thread.
                new Thread(new EncryptedDataPartTask()).start();
                return;
            }

            // ── 0x45: device message text ──
            if (cmdId == 0x45) {
                // The payload is posted as hex text. A null or empty payload posts an empty
                // string.
                byte[] msgData = frame.getPayload();
                String msgText = "";
                if (msgData != null && msgData.length > 0) {
                    msgText = FrameCodec.bytesToHex(msgData);
                }
                storeCommand(frame);
                listener.postDeviceText(msgText);
                return;
            }

            // ── 0x47: data code ──
            if (cmdId == 0x47) {
                // The first byte maps to a DataCode, and any other value is reported as an unknown
                // error. In every case the frame is acknowledged first.
                byte dataCode = frame.getPayload()[0];
                storeCommand(frame);
                if (dataCode == 0x00) {
                    listener.postDataCode(DataCode.SUCCESS);
                } else if (dataCode == 0x01) {
                    listener.postDataCode(DataCode.TAG_NOT_FOUND);
                } else if (dataCode == 0x02) {
                    listener.postDataCode(DataCode.LENGTH_INCORRECT);
                } else if (dataCode == 0x03) {
                    listener.postDataCode(DataCode.TLV_INCORRECT);
                } else {
                    listener.postError(ErrorCode.UNKNOWN);
                }
                return;
            }

            // ── 0x49: data code with data ──
            if (cmdId == 0x49) {
                int dataCode = frame.getPayload()[0];
                // Only code 0 carries data, which is the rest of the payload as hex. Codes 1 and 2
                // post an empty string. Code 2 maps to TAG_INCORRECT here, while the 0x47 branch
                // maps it to LENGTH_INCORRECT.
                if (dataCode == 0x00) {
                    byte[] extraData = new byte[frame.getPayload().length - 1];
                    System.arraycopy(frame.getPayload(), 1, extraData, 0, extraData.length);
                    String extraStr = FrameCodec.bytesToHex(extraData);
                    storeCommand(frame);
                    listener.postDataCodeData(DataCode.SUCCESS, extraStr);
                } else if (dataCode == 0x01) {
                    storeCommand(frame);
                    listener.postDataCodeData(DataCode.TAG_NOT_FOUND, "");
                } else if (dataCode == 0x02) {
                    storeCommand(frame);
                    listener.postDataCodeData(DataCode.TAG_INCORRECT, "");
                } else {
                    storeCommand(frame);
                    listener.postError(ErrorCode.UNKNOWN);
                }
                return;
            }

            // ── 0x4b: compare the payload with AudioConfig.expectedBytes ──
            if (cmdId == 0x4b) {
                // Records whether the payload matches AudioConfig.expectedBytes exactly, comparing
                // null as equal to null. No storeCommand is called, so the frame is not
                // acknowledged.
                byte[] audioData = frame.getPayload();
                if (arrayEquals(audioData, AudioConfig.expectedBytes)) {
                    AudioConfig.setVerified(true);
                } else {
                    AudioConfig.setVerified(false);
                }
                return;
            }

            // ── 0x51: generic data response ──
            if (cmdId == 0x51) {
                byte[] dataPayload = frame.getPayload();
                byte[] headerBytes = new byte[3];
                // With the sub-code's high bit clear, the three header bytes are payload bytes 0
                // to 2. With it set, they are bytes 2 to 4, which needs at least 5 bytes. Shorter
                // payloads are flagged.
                if ((frame.getSubCode() & 0x80) == 0) {
                    if (dataPayload.length >= 3) {
                        System.arraycopy(dataPayload, 0, headerBytes, 0, headerBytes.length);
                        listener.setResponseData(headerBytes);
                    } else {
                        listener.sendFlaggedCode(cmdId);
                    }
                } else if (dataPayload.length >= 5) {
                    System.arraycopy(dataPayload, 2, headerBytes, 0, headerBytes.length);
                    listener.setResponseData(headerBytes);
                } else {
                    listener.sendFlaggedCode(cmdId);
                }
                return;
            }

            // ── 0x3b: power result ──
            if (cmdId == 0x3b) {
                byte[] genData = frame.getPayload();
                // A payload of fewer than two bytes is acknowledged and reported as no response.
                if (genData == null || genData.length == 0 || genData.length == 1) {
                    storeCommand(frame);
                    listener.postPowerResult(PowerResult.NO_RESPONSE, "", 0);
                    return;
                }

                // Bytes 0 and 1 form a big-endian status, and the remaining bytes are compared as
                // hex text.
                int statusCode = ((genData[0] & 0xff) << 8) | (genData[1] & 0xff);
                byte[] trailing = new byte[genData.length - 2];
                System.arraycopy(genData, 2, trailing, 0, trailing.length);
                storeCommand(frame);

                String trailingHex = FrameCodec.bytesToHex(trailing);
                // Status 1 with a single trailing 0x01 means no response, and status 1 with 0x02
                // means not yet powered on. Everything else is success, with the trailing hex and
                // the status passed on.
                if (trailingHex.equals("01") && statusCode == 1) {
                    listener.postPowerResult(PowerResult.NO_RESPONSE, "", 0);
                } else if (trailingHex.equals("02") && statusCode == 1) {
                    listener.postPowerResult(PowerResult.NOT_YET_POWER_ON, "", 0);
                } else {
                    listener.postPowerResult(PowerResult.SUCCESS, FrameCodec.bytesToHex(trailing), statusCode);
                }
                return;
            }

            // ── 0x3d: checksummed response ──
            if (cmdId == 0x3d) {
                byte[] genData = frame.getPayload();
                // This branch never calls storeCommand, so none of its outcomes is acknowledged. A
                // payload shorter than two bytes just notifies the listener.
                if (genData == null || genData.length == 0 || genData.length == 1) {
                    listener.onPowerState();
                    return;
                }

                // The trailing checksum is verified the same way as in the 0x27 branch, and a
                // mismatch is reported as an unknown error.
                byte[] checksumSlice = new byte[genData.length - 1];
                System.arraycopy(genData, 0, checksumSlice, 0, checksumSlice.length);
                if ((genData[genData.length - 1] & 0xff) != Checksum.computeSum(checksumSlice)) {
                    listener.postError(ErrorCode.UNKNOWN);
                    return;
                }

                int statusCode = ((checksumSlice[0] & 0xff) << 8) | (checksumSlice[1] & 0xff);
                byte[] trailing = new byte[checksumSlice.length - 2];
                System.arraycopy(checksumSlice, 2, trailing, 0, trailing.length);

                String trailingHex = FrameCodec.bytesToHex(trailing);
                if (trailingHex.equals("01") && statusCode == 1) {
                    listener.onPowerState();
                } else if (trailingHex.equals("02") && statusCode == 1) {
                    listener.onPowerState();
                } else {
                    listener.onPowerState();
                }
                return;
            }

            // ── 0x2b: KSN table ──
            if (cmdId == 0x2b) {
                // An empty payload is acknowledged and posts a null table.
                byte[] statusData = frame.getPayload();
                if (statusData == null || statusData.length == 0) {
                    storeCommand(frame);
                    listener.postStatusTable(null);
                    return;
                }

                // The layout matches the device-info KSN block moved back by 14 bytes. KSNs sit at
                // 0, 10 and 20, and the 12-byte id at 30. A payload shorter than 42 bytes throws
                // and is flagged.
                Hashtable<String, String> statusTable = new Hashtable<>();
                byte[] ksnPin = new byte[10];
                byte[] ksnTrack = new byte[10];
                byte[] ksnEmv = new byte[10];
                byte[] btId = new byte[12];

                System.arraycopy(statusData, 0, ksnPin, 0, ksnPin.length);
                System.arraycopy(statusData, 10, ksnTrack, 0, ksnTrack.length);
                System.arraycopy(statusData, 20, ksnEmv, 0, ksnEmv.length);
                System.arraycopy(statusData, 30, btId, 0, btId.length);

                String pinKsn = FrameCodec.bytesToHex(ksnPin);
                String trackKsn = FrameCodec.bytesToHex(ksnTrack);
                String emvKsn = FrameCodec.bytesToHex(ksnEmv);

                // The PIN KSN is rewritten by the same rule as in the device-info branch.
                if (pinKsn.startsWith("888888")
                        && (trackKsn.startsWith("8001") || trackKsn.startsWith("8002")
                                || trackKsn.startsWith("8003") || trackKsn.startsWith("8004")
                                || trackKsn.startsWith("8005") || trackKsn.startsWith("8006")
                                || trackKsn.startsWith("8007") || trackKsn.startsWith("8008"))) {
                    pinKsn = trackKsn.substring(0, 4) + "01" + pinKsn.substring(6);
                }

                int csnPos = 42;
                String csn = "";
                int csnByteCount10 = 10;
                // A fixed 10-byte CSN at offsets 42 to 51 is read when present.
                if (statusData.length >= 52) {
                    byte[] csnBytes = new byte[10];
                    System.arraycopy(statusData, csnPos, csnBytes, 0, csnBytes.length);
                    csn = FrameCodec.bytesToHex(csnBytes);
                }
                csnPos += csnByteCount10;

                // The byte at 52 gives a variable CSN length for the bytes that follow. When they
                // do not all fit, the fixed CSN, or an empty string, is kept, and nothing is
                // flagged.
                if (statusData.length >= csnPos + 1) {
                    int csnLen = statusData[csnPos];
                    csnPos++;
                    if (statusData.length >= csnPos + csnLen) {
                        byte[] csnBytes = new byte[csnLen];
                        System.arraycopy(statusData, csnPos, csnBytes, 0, csnBytes.length);
                        csn = FrameCodec.bytesToHex(csnBytes);
                    }
                }

                statusTable.put("pinKsn", pinKsn);
                statusTable.put("trackKsn", trackKsn);
                statusTable.put("emvKsn", emvKsn);
                statusTable.put("uid", FrameCodec.bytesToHex(btId));
                statusTable.put("csn", csn);
                storeCommand(frame);
                listener.postStatusTable(statusTable);
                return;
            }

            // ── misc command handlers (delegate to listener) ──
            if (cmdId == 0x4d) {
                // Reassembled text for these commands is posted as hex through postString or
                // postLine once the final part arrives.
                String text = readSegmentedString(frame);
                if (text != null) {
                    listener.postString(text);
                }
                return;
            }
            if (cmdId == (byte) 0x95) {
                String text = readSegmentedString(frame);
                if (text != null) {
                    listener.postLine(text);
                }
                return;
            }
            if (cmdId == (byte) 0x97) {
                String text = readSegmentedString(frame);
                if (text != null) {
                    listener.postLine(text);
                }
                return;
            }
            if (cmdId == (byte) 0x93) {
                String text = readSegmentedString(frame);
                if (text != null) {
                    listener.postString(text);
                }
                return;
            }
            if (cmdId == 0x61) {
                String hex = readSegmentedString(frame);
                if (hex != null) {
                    // The reassembled hex is parsed as TLV, and the records are extracted and
                    // posted as a list, which may be empty.
                    List<NamedItem> tlvItems = CardRecord.parseTlv(hex);
                    List<CardRecord> records = parseCardRecords(tlvItems);
                    listener.postCardRecords(records);
                }
                return;
            }
            if (cmdId == 0x65) {
                String hex = readSegmentedString(frame);
                if (hex != null) {
                    List<NamedItem> tlvItems = CardRecord.parseTlv(hex);
                    List<CardRecord> records = parseCardRecords(tlvItems);
                    // Only the first extracted record is posted, or null when there are none.
                    if (records.size() > 0) {
                        listener.postCardRecord(records.get(0));
                    } else {
                        listener.postCardRecord(null);
                    }
                }
                return;
            }
            if (cmdId == 0x67) {
                byte[] indexData = frame.getPayload();
                // The single-frame payload is parsed as TLV, and the value of the DF824A item is
                // posted. An empty payload posts an empty string.
                if (indexData != null && indexData.length != 0) {
                    String hex = FrameCodec.bytesToHex(frame.getPayload());
                    List<NamedItem> tlvItems = CardRecord.parseTlv(hex);
                    NamedItem found = CardRecord.find(tlvItems, "DF824A");
                    String index = found.path;
                    storeCommand(frame);
                    if (index == null) {
                        listener.postText("");
                        return;
                    }
                    listener.postText(index);
                } else {
                    storeCommand(frame);
                    listener.postText("");
                }
                return;
            }
            // A zero first byte posts true, and any other value posts false.
            if (cmdId == 0x69) {
                storeCommand(frame);
                if (frame.getPayload()[0] == 0x00) {
                    listener.postResult(true);
                } else {
                    listener.postResult(false);
                }
                return;
            }
            if (cmdId == 0x6b) {
                String hex = readSegmentedString(frame);
                if (hex != null) {
                    List<NamedItem> tlvItems = CardRecord.parseTlv(hex);
                    // The reassembled TLV is turned into a map from DF24 values to 9F06 values and
                    // posted.
                    Hashtable<String, String> result = parseTagMap(tlvItems);
                    listener.postTable(result);
                }
                return;
            }
            if (cmdId == 0x6d) {
                String text = readSegmentedString(frame);
                if (text != null) {
                    listener.postNote(text);
                }
                return;
            }
            // This command is neither acknowledged nor recorded as the last frame.
            if (cmdId == 0x4e) {
                listener.onAck();
                return;
            }

            // any other command is handled on a worker thread
            byte[] fwData = frame.getPayload();
            // Any command id not matched above is handed, payload and all, to a FirmwareInfoParser
            // on a new thread, without acknowledgement.
            new Thread(new FirmwareInfoParser(fwData)).start();

        } catch (Exception ex) {
            // After a failure the command is flagged to the listener. If the failure came after
            // storeCommand, that acknowledgement has already been sent.
            ex.printStackTrace();
            listener.sendFlaggedCode(cmdId);
        }
    }

    /**
     * Builds one CardRecord for each FF8242 item, filling fields from the child tags. In these
     * items sortKey holds the tag and path holds the value. FF8241 items are searched recursively,
     * so nested groups come out as a single list in document order. Unknown child tags are
     * ignored, and tags that are absent leave their fields unset.
     */
    private List<CardRecord> parseCardRecords(List<NamedItem> items) {
        List<CardRecord> records = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            NamedItem item = items.get(i);
            if (item.sortKey.equalsIgnoreCase("FF8242")) {
                List<NamedItem> sub = item.children;
                CardRecord record = new CardRecord();
                for (int j = 0; j < sub.size(); j++) {
                    NamedItem child = sub.get(j);
                    if (child.sortKey.equalsIgnoreCase("DF824A")) {
                        record.rid = child.path;
                    } else if (child.sortKey.equalsIgnoreCase("DF824B")) {
                        record.pubKey = child.path;
                    } else if (child.sortKey.equalsIgnoreCase("DF824D")) {
                        record.exponent = child.path;
                    } else if (child.sortKey.equalsIgnoreCase("DF824E")) {
                        record.expiry = child.path;
                    } else if (child.sortKey.equalsIgnoreCase("DF824F")) {
                        record.checksum = child.path;
                    } else if (child.sortKey.equalsIgnoreCase("DF8250")) {
                        record.serialNumber = child.path;
                    } else if (child.sortKey.equalsIgnoreCase("9F22")) {
                        record.caIndex = child.path;
                    }
                }
                records.add(record);
            } else if (item.sortKey.equalsIgnoreCase("FF8241")) {
                records.addAll(parseCardRecords(item.children));
            }
        }
        return records;
    }

    /**
     * Each FF8240 item adds one entry, mapping its DF24 value to its 9F06 value. A missing child
     * gives an empty key or value, and a later item with the same DF24 value replaces the earlier
     * one.
     */
    private static Hashtable<String, String> parseTagMap(List<NamedItem> items) {
        Hashtable<String, String> result = new Hashtable<>();
        for (int i = 0; i < items.size(); i++) {
            NamedItem item = items.get(i);
            if (item.sortKey.equalsIgnoreCase("FF8240")) {
                List<NamedItem> sub = item.children;
                String tag24 = "";
                String tag06 = "";
                for (int j = 0; j < sub.size(); j++) {
                    NamedItem child = sub.get(j);
                    if (child.sortKey.equalsIgnoreCase("DF24")) {
                        tag24 = child.path;
                    } else if (child.sortKey.equalsIgnoreCase("9F06")) {
                        tag06 = child.path;
                    }
                }
                result.put(tag24, tag06);
            }
        }
        return result;
    }

    /**
     * Clears the repeat-detection state, so the next frame is handled even if it matches the
     * previous one.
     */
    protected final void reset() {
        lastCommand = 0x00;
        lastData = null;
    }

    /**
     * Returns the command id last recorded by storeCommand, or 0 after reset.
     */
    protected final byte getLastCommand() {
        return lastCommand;
    }

    /**
     * Records the frame for repeat detection and immediately sends its command id back as a
     * control code. Branches call it to acknowledge a frame before posting the decoded result.
     */
    private void storeCommand(Frame frame) {
        lastCommand = frame.getCommandId();
        byte[] payload = frame.getPayload();
        lastData = payload;
        listener.sendControlCode(lastCommand);
    }

    protected static final byte[] magicPrefix = {
            (byte) 0xEB, (byte) 0xB1, (byte) 0x1F, (byte) 0x91
    };
    protected static final byte[] transformBytes = new byte[]{'D', 'E', 'S', 'e', 'd', 'e', '/', 'E'};

    /**
     * Reassembles a response sent in parts. Each payload holds the total part count in byte 0, the
     * part number in byte 1 and data after that. Accepted parts are acknowledged one by one, and
     * the method returns null until the final part, when it returns the hex of all collected data.
     * For example, with three parts, parts 1 and 2 return null and part 3 returns the data of all
     * three. A single-part response returns at once.
     */
    private String readSegmentedString(Frame frame) {
        byte[] payload = frame.getPayload();
        int totalParts = payload[0] & 0xFF;
        int partNum = payload[1] & 0xFF;

        // Part 1 always starts a new sequence and drops any unfinished data in the shared buffer.
        if (partNum == 1) {
            buffer.reset();
            partIndex = 0;
        }
        // A part that does not follow the last accepted one is flagged and not acknowledged, so a
        // sequence that starts with part 2 never completes.
        if (partIndex + 1 != partNum) {
            listener.sendFlaggedCode(frame.getCommandId());
            return null;
        }

        buffer.write(payload, 2, payload.length - 2);
        partIndex++;

        storeCommand(frame);

        // The buffer is not cleared after the final part. The next sequence relies on its part 1
        // to reset it.
        if (partNum == totalParts) {
            return FrameCodec.bytesToHex(buffer.toByteArray());
        }
        return null;
    }

    /**
     * Compares length and then each byte, and two null arrays count as equal. The result matches
     * java.util.Arrays.equals for byte arrays.
     */
    private static boolean arrayEquals(byte[] a, byte[] b) {
        if (a == null && b == null) {
            return true;
        }
        if (a == null && b != null) {
            return false;
        }
        if (a != null && b == null) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }
}
