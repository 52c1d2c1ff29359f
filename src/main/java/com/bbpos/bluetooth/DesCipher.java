/*
 * Passes its mode and key version to ByteUtil for both encrypt and decrypt, holding no other
 * state; copy rebuilds an instance from the same two bytes, and CipherBase.clone returns that.
 */
package com.bbpos.bluetooth;

final class DesCipher extends CipherBase {

    protected static final byte[] ROUND_SEED = {(byte) 39, (byte) 103, (byte) 37, (byte) 59};

    protected DesCipher(byte mode, byte keyVersion) {
        super(mode, keyVersion);
    }

    @Override
    protected final byte[] encrypt() {
        return ByteUtil.encrypt(getMode(), getKeyVersion());
    }

    @Override
    protected final byte[] decrypt() {
        return ByteUtil.decrypt(getMode(), getKeyVersion());
    }

    @Override
    protected final CipherBase copy() {
        return new DesCipher(getMode(), getKeyVersion());
    }
}
