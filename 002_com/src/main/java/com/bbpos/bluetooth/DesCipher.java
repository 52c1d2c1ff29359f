package com.bbpos.bluetooth;

final class DesCipher extends CipherBase {

    protected static final byte[] ROUND_SEED = {(byte) 39, (byte) 103, (byte) 37, (byte) 59};

    protected DesCipher(byte mode, byte keyVersion) {
        super(mode, keyVersion);
    }

    @Override
    protected final byte[] encrypt() {
        byte[] result = ByteUtil.encrypt(getMode(), getKeyVersion());
        return result;
    }

    @Override
    protected final byte[] decrypt() {
        byte[] result = ByteUtil.decrypt(getMode(), getKeyVersion());
        return result;
    }

    @Override
    protected final CipherBase copy() {
        CipherBase result = new DesCipher(getMode(), getKeyVersion());
        return result;
    }
}
