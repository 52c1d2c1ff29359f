/*
 * Overrides all five OutputStream methods, so no default applies: write(byte[]) does not delegate
 * to the three-argument write, and flush and close are not no-ops.
 */
package com.bbpos.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

// There is no underlying stream: every call fails with a NullPointerException.
final class NullOutputStream extends OutputStream {

    protected static final byte[] FILL_SEED = {(byte) 60, (byte) 137, (byte) 200, (byte) 222};

    @Override
    public final void close() throws IOException {
        ((OutputStream) null).close();
    }

    @Override
    public final void flush() throws IOException {
        ((OutputStream) null).flush();
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        ((OutputStream) null).write(buffer);
    }

    @Override
    public final void write(byte[] buffer, int offset, int count) throws IOException {
        // temp receives the requested range first, so a bad offset or count throws
        // IndexOutOfBoundsException, or NegativeArraySizeException when count is negative, before
        // the null call.
        byte[] temp = new byte[count];
        System.arraycopy(buffer, offset, temp, 0, temp.length);
        ((OutputStream) null).write(buffer, offset, count);
    }

    @Override
    public final void write(int oneByte) throws IOException {
        ((OutputStream) null).write(oneByte);
    }
}
