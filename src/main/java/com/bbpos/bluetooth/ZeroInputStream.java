/*
 * Overrides nine InputStream methods, so none of those falls back to InputStream's defaults; for
 * example mark is no longer a no-op, markSupported no longer returns false, and reset no longer
 * throws IOException.
 */
package com.bbpos.bluetooth;

import java.io.IOException;
import java.io.InputStream;

// There is no underlying stream: every call fails with a NullPointerException.
final class ZeroInputStream extends InputStream {

    protected static final byte[] PAD_SEED = {(byte) 194, (byte) 143, (byte) 50, (byte) 58};

    @Override
    public final int available() throws IOException {
        return ((InputStream) null).available();
    }

    @Override
    public final void close() throws IOException {
        ((InputStream) null).close();
    }

    @Override
    public final void mark(int limit) {
        ((InputStream) null).mark(limit);
    }

    @Override
    public final boolean markSupported() {
        return ((InputStream) null).markSupported();
    }

    @Override
    public final int read() throws IOException {
        int result = ((InputStream) null).read();
        return result;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        // The array length comes from the delegated read, so the NullPointerException occurs
        // before temp is allocated and the copy below never runs.
        byte[] temp = new byte[((InputStream) null).read(buffer)];
        System.arraycopy(buffer, 0, temp, 0, temp.length);
        return temp.length;
    }

    @Override
    public final int read(byte[] buffer, int offset, int count) throws IOException {
        // Same ordering as read(byte[]): the delegated call fails first, so offset and count are
        // never range-checked here.
        byte[] temp = new byte[((InputStream) null).read(buffer, offset, count)];
        System.arraycopy(buffer, 0, temp, 0, temp.length);
        return temp.length;
    }

    @Override
    public final void reset() throws IOException {
        ((InputStream) null).reset();
    }

    @Override
    public final long skip(long byteCount) throws IOException {
        return ((InputStream) null).skip(byteCount);
    }
}
