/*
 * Holds a fixed mode byte and a key-version byte, changeable only through setKeyVersion, for
 * subclasses whose encrypt and decrypt return byte arrays.
 */
package com.bbpos.bluetooth;

abstract class CipherBase {

    protected static final byte[] DEFAULT_KEY = {(byte) 197, (byte) 247, (byte) 42, (byte) 108};

    private byte mode;
    private byte keyVersion;

    protected CipherBase(byte mode, byte keyVersion) {
        this.mode = mode;
        this.keyVersion = keyVersion;
    }

    protected final byte getMode() {
        return mode;
    }

    protected final byte getKeyVersion() {
        return keyVersion;
    }

    protected final void setKeyVersion(byte keyVersion) {
        this.keyVersion = keyVersion;
    }

    protected abstract byte[] encrypt();
    protected abstract byte[] decrypt();

    /**
     * Uses copy() rather than Object.clone, so each subclass builds its own duplicate without
     * implementing Cloneable.
     */
    @Override
    protected Object clone() {
        return copy();
    }

    protected abstract CipherBase copy();
}
