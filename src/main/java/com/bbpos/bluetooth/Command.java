package com.bbpos.bluetooth;

import com.bbpos.task.Checksum;

import java.io.ByteArrayOutputStream;

/**
 * A data packet of the legacy reader protocol: {@code [code][flags][lenHi][lenLo][value][crc]}.
 * While a session key is set, the host's values are 3DES-encrypted (flag 0x40), padded with zeros
 * and a last byte that counts them.
 */
final class Command extends CipherBase {
    static boolean sessionKeySet = false;
    static byte[] sessionKeyBytes = null;
    /** Set while a firmware update runs; Bluetooth LE writes are then paced. */
    static boolean isOTACommand = false;

    private final byte[] data;

    Command(byte code, byte[] data) {
        this(code, (byte) 0, data);
    }

    Command(byte code, byte flags, byte[] data) {
        super(code, flags);
        this.data = data;
    }

    final byte getCode() {
        return getMode();
    }

    /** The code, as the parser's last acknowledged tag holds it: a reply's later parts repeat it. */
    final byte getTag() {
        return getMode();
    }

    final int getLength() {
        return data == null ? 0 : data.length;
    }

    final byte[] getData() {
        return data;
    }

    /** The packet as sent over audio. */
    @Override
    protected final byte[] encrypt() {
        byte flags = getKeyVersion();
        byte[] value = data == null ? new byte[0] : data;
        if (sessionKeySet && sessionKeyBytes != null && value.length > 0) {
            int padded = (value.length / 8 + 1) * 8;
            byte[] plain = new byte[padded];
            System.arraycopy(value, 0, plain, 0, value.length);
            plain[padded - 1] = (byte) (padded - value.length - 1);
            value = TlvUtils.fromHexString(TripleDesUtil.encryptHexStrings(TlvUtils.toHexString(plain), TlvUtils.toHexString(sessionKeyBytes)));
            flags |= 0x40;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(getMode());
        out.write(flags);
        out.write((value.length >> 8) & 0xFF);
        out.write(value.length & 0xFF);
        out.write(value, 0, value.length);
        out.write(Checksum.compute(out.toByteArray()));
        return out.toByteArray();
    }

    /** The packet as sent over Bluetooth (wrapped in AA ... BB). */
    @Override
    protected final byte[] decrypt() {
        return ByteUtil.wrap(encrypt());
    }

    @Override
    protected final CipherBase copy() {
        return new Command(getMode(), getKeyVersion(), data == null ? null : data.clone());
    }
}
