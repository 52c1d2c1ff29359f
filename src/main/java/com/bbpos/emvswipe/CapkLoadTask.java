/*
 * Loads one CA public key into the reader, but only once controller.requestFirmwareVersion
 * succeeds. In USB mode the key goes through EmvSwipeConverter.toSdkCapk to
 * emvController.startKeyEntryWithInfo. Otherwise the key is checked for format and checksum. It is
 * then packed as seven hex TLV fields in a fixed order, stored in the shared
 * EmvSwipeDriver.pendingData and sent through controller.sendFileChunk.
 */
package com.bbpos.emvswipe;

final class CapkLoadTask implements Runnable {
    private EmvSwipeDriver controller;
    private final CAPK capk;

    CapkLoadTask(EmvSwipeDriver controller, CAPK capk) {
        this.controller = controller;
        this.capk = capk;
    }

    @Override
    public final void run() {
        if (!controller.requestFirmwareVersion()) {
            return;
        }
        if (EmvSwipeDriver.usbMode) {
            EmvSwipeDriver.emvController.startKeyEntryWithInfo(EmvSwipeConverter.toSdkCapk(capk));
        }
        else {
            // Format and checksum checks run only on the non-USB path. Either failure reports
            // INPUT_INVALID and nothing is sent.
            if (!EmvSwipeConverter.isValidCapk(capk)) {
                controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "Invalid input. CAPK format error");
                return;
            }

            String checksum = EmvSwipeConverter.calculateCapkChecksum(capk);
            // The comparison ignores case, so a checksum given in lowercase hex still matches the
            // calculated one.
            if (!checksum.equalsIgnoreCase(capk.checksum)) {
                controller.notifyError(EmvSwipeController.Error.INPUT_INVALID, "Invalid input. CAPK checksum error");
                return;
            }

            String tlv = "";
            String hexString;


            // Key location
            hexString = capk.location;
            // An odd-length hex field gets a leading zero so it fills whole bytes. A location of
            // "1" becomes "01", which is one byte, so its length field encodes 1. Each later field
            // repeats this step.
            if (hexString.length() % 2 != 0) {
                hexString = "0" + hexString;
            }
            tlv += "DF824A" + LengthEncoder.encode(hexString.length() / 2) + hexString;

            // RID
            hexString = capk.rid;
            if (hexString.length() % 2 != 0) {
                hexString = "0" + hexString;
            }
            tlv += "DF824B" + LengthEncoder.encode(hexString.length() / 2) + hexString;

            // Public key index
            hexString = capk.index;
            if (hexString.length() % 2 != 0) {
                hexString = "0" + hexString;
            }
            tlv += "9F22" + LengthEncoder.encode(hexString.length() / 2) + hexString;

            // Exponent
            hexString = capk.exponent;
            if (hexString.length() % 2 != 0) {
                hexString = "0" + hexString;
            }
            tlv += "DF824D" + LengthEncoder.encode(hexString.length() / 2) + hexString;

            // Key size
            hexString = capk.size;
            if (hexString.length() % 2 != 0) {
                hexString = "0" + hexString;
            }
            tlv += "DF8250" + LengthEncoder.encode(hexString.length() / 2) + hexString;

            // Modulus
            hexString = capk.modulus;
            if (hexString.length() % 2 != 0) {
                hexString = "0" + hexString;
            }
            tlv += "DF824E" + LengthEncoder.encode(hexString.length() / 2) + hexString;

            // Checksum
            hexString = capk.checksum;
            if (hexString.length() % 2 != 0) {
                hexString = "0" + hexString;
            }
            tlv += "DF824F" + LengthEncoder.encode(hexString.length() / 2) + hexString;

            // chunkIndex is set to 0 together with the new pendingData, so sendFileChunk is called
            // with the transfer position at the start of this TLV.
            EmvSwipeDriver.pendingData = HexUtil.hexToBytes(tlv);
            EmvSwipeDriver.chunkIndex = 0;
            controller.sendFileChunk();
        }
    }
}
