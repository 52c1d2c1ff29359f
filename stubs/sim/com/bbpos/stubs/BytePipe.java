/*
 * Plumbing for the stand-in readers: a byte pipe that any thread may write to and read from
 * (java.io's piped streams break once the thread that wrote last ends). Reads block until a byte
 * comes; poll waits at most a given time.
 */
package com.bbpos.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class BytePipe {
    private final LinkedBlockingQueue<Integer> bytes = new LinkedBlockingQueue<Integer>();

    public final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) {
            bytes.add(b & 0xFF);
        }
    };

    public final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            try {
                return bytes.take();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public int available() {
            return bytes.size();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // With len 0 this still waits for a byte and stores it, unlike java.io.InputStream,
            // which returns 0 at once.
            b[off] = (byte) read();
            return 1 + drain(b, off + 1, len - 1);
        }
    };

    /** Up to len bytes into b, waiting at most timeoutMs for the first; the count read. */
    public int poll(byte[] b, int off, int len, int timeoutMs) {
        try {
            Integer first = bytes.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (first == null || len <= 0) {
                return 0;
            }
            b[off] = (byte) first.intValue();
            return 1 + drain(b, off + 1, len - 1);
        } catch (InterruptedException e) {
            return 0;
        }
    }

    private int drain(byte[] b, int off, int len) {
        int n = 0;
        Integer next;
        while (n < len && (next = bytes.poll()) != null) {
            b[off + n++] = (byte) next.intValue();
        }
        return n;
    }
}
