/*
 * InputStream subclass in which every overridden method forwards its arguments to an InputStream
 * reference cast from null and returns that call's result.
 */
package com.bbpos.wisepad;

import java.io.IOException;
import java.io.InputStream;

final class StubInputStream extends InputStream {
	protected static final byte[] tagBytes = {-62, -113, 50, 58};
	
	@Override
	public final int available() throws IOException {
		return ((InputStream) null).available();
	}

	@Override
	public final void close() throws IOException {
		((InputStream) null).close();
	}

	@Override
	public final void mark(int readlimit) {
		((InputStream) null).mark(readlimit);
	}

	@Override
	public final boolean markSupported() {
		return ((InputStream) null).markSupported();
	}

	@Override
	public final int read() throws IOException {
		return ((InputStream) null).read();
	}

	@Override
	public final int read(byte[] buffer) throws IOException {
		int size = ((InputStream) null).read(buffer);
		// size is the count from the forwarded read, and a count of -1 would make new byte[size]
		// throw NegativeArraySizeException before anything is returned.
		byte[] copy = new byte[size];
		System.arraycopy(buffer, 0, copy, 0, copy.length);
		return size;
	}

	@Override
	public final int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int size = ((InputStream) null).read(buffer, byteOffset, byteCount);
		byte[] copy = new byte[size];
		// Copies from index 0, not from byteOffset: with byteOffset 4 and size 3 it takes
		// buffer[0] to buffer[2].
		System.arraycopy(buffer, 0, copy, 0, copy.length);
		return size;
	}

	@Override
	public final void reset() throws IOException {
		((InputStream) null).reset();
	}

	@Override
	public final long skip(long count) throws IOException {
		return ((InputStream) null).skip(count);
	}
}
