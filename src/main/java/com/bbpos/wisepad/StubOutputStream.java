/*
 * OutputStream subclass in which every overridden method forwards its arguments to an OutputStream
 * reference cast from null.
 */
package com.bbpos.wisepad;

import java.io.IOException;
import java.io.OutputStream;

final class StubOutputStream extends OutputStream {
	protected static final byte[] tagBytes = {60, -119, -56, -34};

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
		// The copy runs before the forwarded write, so a negative count, or an offset and count
		// that run past the end of the buffer, throws here first.
		byte[] copy = new byte[count];
		System.arraycopy(buffer, offset, copy, 0, copy.length);
		((OutputStream) null).write(buffer, offset, count);
	}

	@Override
	public final void write(int oneByte) throws IOException {
		((OutputStream) null).write(oneByte);
	}
}
