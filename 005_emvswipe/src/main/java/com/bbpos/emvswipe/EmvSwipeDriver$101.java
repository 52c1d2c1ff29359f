/*
 * Loads a CA public key into the reader. On the device-controller path the key is converted by
 * CommandBuilder.buildCapk and passed on. Otherwise seven of its fields are each padded to whole
 * bytes and appended as TLV elements. The decoded bytes go into shared driver state with the
 * position set to zero, and finishCapkLoad is then called. No frame is sent in this method itself.
 */
package com.bbpos.emvswipe;

final class EmvSwipeDriver$101 implements Runnable {
    private final CAPK val$capk;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$101(EmvSwipeDriver this$0, CAPK capk) {
        this.this$0 = this$0;
        val$capk = capk;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            EmvSwipeDriver.deviceController.updateCapk(CommandBuilder.buildCapk(val$capk));
            return;
        }

        String capkData = "";

        // Pad each value to whole bytes before encoding it as TLV
        String location = val$capk.location;
        // Fields are read with no null check, so each of the seven must be non-null or a
        // NullPointerException is thrown here.
        if(location.length() % 2 != 0)
            location = "0" + location;
        capkData += "DF824A" + TlvDecoder.encodeLength(location.length() / 2) + location;

        String rid = val$capk.rid;
        if(rid.length() % 2 != 0)
            rid = "0" + rid;
        capkData += "DF824B" + TlvDecoder.encodeLength(rid.length() / 2) + rid;

        String index = val$capk.index;
        if(index.length() % 2 != 0)
            index = "0" + index;
        // The buffer keeps this element order: location, rid, index, exponent, size, modulus,
        // checksum. Moving a block changes the byte layout of pendingCapkData.
        capkData += "9F22" + TlvDecoder.encodeLength(index.length() / 2) + index;

        String exponent = val$capk.exponent;
        if(exponent.length() % 2 != 0)
            exponent = "0" + exponent;
        capkData += "DF824D" + TlvDecoder.encodeLength(exponent.length() / 2) + exponent;

        String size = val$capk.size;
        if(size.length() % 2 != 0)
            size = "0" + size;
        capkData += "DF8250" + TlvDecoder.encodeLength(size.length() / 2) + size;

        String modulus = val$capk.modulus;
        if(modulus.length() % 2 != 0)
            modulus = "0" + modulus;
        capkData += "DF824E" + TlvDecoder.encodeLength(modulus.length() / 2) + modulus;

        String checksum = val$capk.checksum;
        if(checksum.length() % 2 != 0)
            checksum = "0" + checksum;
        capkData += "DF824F" + TlvDecoder.encodeLength(checksum.length() / 2) + checksum;

        // Both shared fields are set before finishCapkLoad is called, because that method takes no
        // arguments and works from driver state.
        EmvSwipeDriver.pendingCapkData = HexUtil.hexToBytes(capkData);
        EmvSwipeDriver.capkIndex = 0;
        this$0.finishCapkLoad();
    }
}
