/*
 * Sends a public key to the reader. The device controller receives the string unchanged. On the
 * frame path the hex is padded to whole bytes, wrapped in one TLV element tagged DF24 and written
 * after the command prefix. A failed send is reported as DEVICE_BUSY.
 */
package com.bbpos.emvswipe;

import java.io.ByteArrayOutputStream;

final class EmvSwipeDriver$103 implements Runnable {
    private final String val$publicKey;
    private EmvSwipeDriver this$0;

    EmvSwipeDriver$103(EmvSwipeDriver this$0, String s) {
        this.this$0 = this$0;
        val$publicKey = s;
    }

    @Override
    public final void run() {
        if(!this$0.isReady())
            return;

        if(EmvSwipeDriver.useDeviceController) {
            EmvSwipeDriver.deviceController.setPublicKey(val$publicKey);
            return;
        }

        String keyData = val$publicKey;
        // Pad to whole bytes before encoding it as TLV
        if(keyData.length() % 2 != 0)
            keyData = "0" + keyData;
        // Example: a key "ABC" is padded to "0ABC", two bytes, so encodeLength(2) sits between the
        // tag and the value.
        keyData = "DF24" + TlvDecoder.encodeLength(keyData.length() / 2) + keyData;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(ProtocolConstants.COMMAND_PREFIX);
        byte[] keyBytes = HexUtil.hexToBytes(keyData);
        // The byte count is taken from the full TLV string, tag and length included, which is even
        // after the padding above.
        baos.write(keyBytes, 0, keyData.length() / 2);

        EmvSwipeDriver.commandBuilder.reset();

        CommandFrame frame = new CommandFrame((byte) 0x6c, baos.toByteArray());
        boolean sent = this$0.sendFrame(frame);
        if(!sent) {
            this$0.notifyError(EmvSwipeController.Error.DEVICE_BUSY, "");
        }
    }
}
