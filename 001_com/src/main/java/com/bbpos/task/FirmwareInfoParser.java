/*
 * Decodes a device-info response and posts its fields to the controller, then clears the shared
 * responseData buffer and wakes one thread waiting on waitLock. Only responses starting 0x50 0x01
 * are handled; others are ignored without reset or notify. The payload is hex-encoded, split into
 * records by CardRecord, and four tags are read from it.
 */
package com.bbpos.task;

import java.util.Hashtable;
import java.util.List;

final class FirmwareInfoParser implements Runnable {
    private ResponseHandler owner;
    private byte[] response;

    FirmwareInfoParser(ResponseHandler outer, byte[] response) {
        this.owner = outer;
        this.response = response;
    }

    public void run() {
        try {
            if (response[0] == 0x50 && response[1] == 0x01) {
                byte[] packet = new byte[response.length - 1];
                System.arraycopy(response, 0, packet, 0, packet.length);

                // The last byte must equal the checksum of all bytes before it; a mismatch posts
                // CRC_ERROR but still reaches the buffer reset and notify.
                if (Checksum.compute(packet) != response[packet.length]) {
                    owner.controller.postError(ErrorCode.CRC_ERROR);
                } else {
                    if (response.length > 2 && response[0] == 0x50 && response[1] == 0x01 && response.length >= 5) {
                        // Big-endian length from bytes 3 and 4: 0x00 0x10 gives 16, so 22 bytes
                        // are needed, bytes 0 to 20 are checksummed against byte 21, and the
                        // payload is bytes 5 to 20.
                        int length = (((response[3] & 0xFF) << 8) | (response[4] & 0xFF));
                        if (response.length >= length + 6) {
                            packet = new byte[length + 5]; //response[length+5] is crc value
                            System.arraycopy(response, 0, packet, 0, packet.length);
                            if (Checksum.compute(packet) == response[packet.length]) {
                                byte[] firmwareVersionBytes = new byte[length];
                                System.arraycopy(response, 5, firmwareVersionBytes, 0, firmwareVersionBytes.length);
                                String dataStr = FrameCodec.bytesToHex(firmwareVersionBytes);
                                List tlvList = CardRecord.parseRecords(dataStr);
                                // If findRecord yields null for any tag, reading .value throws,
                                // the empty catch swallows it, and the reset and notify below are
                                // skipped.
                                String firmwareVersion = CardRecord.findRecord(tlvList, "D7").value;
                                String productId = CardRecord.findRecord(tlvList, "D3").value;
                                String packetFormatId = CardRecord.findRecord(tlvList, "D4").value;
                                String maxSendPacketSize = CardRecord.findRecord(tlvList, "DF3A").value;

                                Hashtable<String, String> decodeData = new Hashtable<String, String>();
                                decodeData.put("firmwareVersion", firmwareVersion);
                                decodeData.put("productId", productId);
                                decodeData.put("packetFormatId", packetFormatId);
                                decodeData.put("maxSendPacketSize", maxSendPacketSize);
                                owner.controller.postDeviceInfo(decodeData);
                            }
                        }
                    }
                }
                EmvSwipeController2.responseData = new byte[0];
                synchronized (EmvSwipeController2.waitLock) {
                    EmvSwipeController2.waitLock.notify();
                }
            }
        } catch (Exception e) {
        }
    }
}
