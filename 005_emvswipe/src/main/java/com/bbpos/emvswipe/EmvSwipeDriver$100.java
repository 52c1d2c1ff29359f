/*
 * Asks the reader where a CA public key with a given RID and index is stored. The
 * device-controller path hands the whole table on unchanged. Otherwise both values are
 * TLV-encoded, written behind the command prefix and sent as one frame. A missing value gives
 * INPUT_INVALID, and a failed send gives DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;

final class EmvSwipeDriver$100 implements Runnable {
    private final Hashtable val$params;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$100(EmvSwipeDriver this$0, Hashtable params) {
        this.this$0 = this$0;
        val$params = params;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            EmvSwipeDriver.deviceController.findCapkLocation(val$params);
            return;
        }

        String rid = (String) val$params.get("rid");
        String index = (String) val$params.get("index");

        // Both keys must be present, but this check runs only on the frame path; the device
        // controller gets the table without it.
        if(rid == null || index == null) {
            this$0.notifyError(EmvSwipeController.Error.INPUT_INVALID, "");
            return;
        }

        String payload = "";

        // Pad each value to whole bytes before encoding it as TLV
        if(index.length() % 2 != 0)
            index = "0" + index;
        // Example: index "5" becomes "05", one byte, so encodeLength(1) goes between the "9F22"
        // tag and the value.
        payload += "9F22" + TlvDecoder.encodeLength(index.length() / 2) + index;

        if(rid.length() % 2 != 0)
            rid = "0" + rid;
        payload += "DF824B" + TlvDecoder.encodeLength(rid.length() / 2) + rid;

        // The body is the prefix byte, then the index element, then the rid element, in the order
        // the payload string was built.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(ProtocolConstants.COMMAND_PREFIX);
        byte[] payloadBytes = HexUtil.hexToBytes(payload);
        baos.write(payloadBytes, 0, payload.length() / 2);

        EmvSwipeDriver.commandBuilder.reset();

        CommandFrame frame = new CommandFrame((byte) 0x66, baos.toByteArray());
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
