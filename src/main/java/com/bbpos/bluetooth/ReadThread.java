/*
 * Polls the connection's input stream every 50 ms while owner.running is set. Bytes accumulate in
 * buf until a whole frame can be cut from them. When owner.framed is false, frames run from 0xAA
 * to an unescaped 0xBB, with 0xCC as the escape byte. In that mode, a checksummed frame that
 * starts with 00 00 and a length is rewrapped into the same escaped form and handed to
 * parsePacket. When owner.framed is true, a frame's length comes from its second byte. The first
 * exception clears owner.running, which ends the loop, and starts a ReadErrorTask on a new thread.
 */
package com.bbpos.bluetooth;

import com.bbpos.task.Checksum;
import java.io.ByteArrayOutputStream;

final class ReadThread extends Thread {
    BluetoothConnection owner;

    /**
     * Bytes read but not yet consumed as a frame, so a partial frame carries over to the next
     * read.
     */
    private ByteArrayOutputStream buf;

    private ReadThread(BluetoothConnection owner) {
        this.buf = new ByteArrayOutputStream();
        this.owner = owner;
    }

    ReadThread(BluetoothConnection owner, byte unused) {
        this(owner);
    }

    @Override
    public final void run() {
        BluetoothConnection.log(owner, "[ReadThread] [run] Thread.currentThread().getId() : " + Thread.currentThread().getId());
        // -1 is slightly more favourable than the default Android thread priority of 0.
        android.os.Process.setThreadPriority(-1);

        while(owner.running) {
            // --- inner block: read input, packet processing ---
            try {
                // Polling available() instead of blocking in read() lets the loop notice that
                // running was cleared.
                int available = owner.inputStream.available();
                if(available > 0) {
                    byte[] readBuffer = new byte[available];
                    // read may return fewer bytes than are available, so only readCount bytes are
                    // kept; a return of -1 makes the next array size negative, which throws and
                    // goes to the error path.
                    int readCount = owner.inputStream.read(readBuffer, 0, readBuffer.length);

                    byte[] inBuf = new byte[readCount];
                    System.arraycopy(readBuffer, 0, inBuf, 0, readCount);

                    this.buf.write(inBuf, 0, inBuf.length);
                    byte[] bufData = this.buf.toByteArray();

                    BluetoothConnection.log(owner, "[BluetoothManager] [ReadThread] [run] inraw: " + ByteUtil.bytesToHex(inBuf));
                    if(!owner.framed) {
                        // framing loop
                        while(bufData != null && bufData.length >= 7) {
                            if(bufData[0] == 0 && bufData[1] == 0) {
                                // parse by length
                                int payloadLen = ((bufData[2] & 0xFF) << 8) | (bufData[3] & 0xFF);
                                if(bufData.length >= 5 + payloadLen) {
                                    byte[] frameNoLast = new byte[payloadLen + 4];
                                    System.arraycopy(bufData, 0, frameNoLast, 0, frameNoLast.length);
                                    if(Checksum.compute(frameNoLast) == bufData[frameNoLast.length]) {
                                        this.buf.reset();
                                        // Bytes after the checksum stay in buf for the next frame.
                                        if(frameNoLast.length + 1 < bufData.length) {
                                            this.buf.write(bufData, frameNoLast.length + 1,
                                                    bufData.length - frameNoLast.length - 1);
                                        }

                                        byte[] packet = new byte[payloadLen + 5];
                                        System.arraycopy(bufData, 0, packet, 0, packet.length);

                                        // escape reserved bytes
                                        ByteArrayOutputStream escStream = new ByteArrayOutputStream();
                                        // The frame is wrapped as AA … BB, and 0xCC is put before
                                        // each inner AA, BB or CC. For example, 00 00 00 01 AA c
                                        // becomes AA 00 00 00 01 CC AA c BB.
                                        escStream.write(170); // prefix
                                        for(int k = 0; k < packet.length; ++k) {
                                            if(packet[k] == (byte)0xAA || packet[k] == (byte)0xBB || packet[k] == (byte)0xCC) {
                                                escStream.write(204);
                                            }
                                            escStream.write(packet[k]);
                                        }
                                        escStream.write(187); // suffix
                                        owner.parsePacket(escStream.toByteArray());
                                        // Only one length-prefixed frame is handled per pass; the
                                        // remaining bytes stay in buf until the next read.
                                        break;
                                    }
                                } else {
                                    // incomplete frame: keep the bytes and wait for more input
                                    break;
                                }
                                // else fall through to seek next 0xAA
                            }

                            // slide to the next frame start
                            int frameStart = 0;
                            // Garbage before the first 0xAA is dropped; if there is no 0xAA at
                            // all, buf is emptied.
                            while(frameStart < bufData.length && bufData[frameStart] != (byte)0xAA) {
                                frameStart++;
                            }

                            if(frameStart > 0) {
                                this.buf.reset();
                                this.buf.write(bufData, frameStart, bufData.length - frameStart);
                                bufData = this.buf.toByteArray();
                            }

                            boolean parsed = false;
                            for(int i = 1; i < bufData.length; ++i) {
                                if(bufData[i] == (byte)0xBB) {
                                    // check escaping
                                    int backslashCount = 0;
                                    // An 0xBB ends the frame only if an even number of 0xCC bytes
                                    // precede it. For example, in AA 01 CC BB 02 BB, the first BB
                                    // is escaped and the frame is all 6 bytes.
                                    for(int j = i - 1; j >= 0 && bufData[j] == (byte)0xCC; --j) {
                                        ++backslashCount;
                                    }
                                    if(backslashCount % 2 == 0) {
                                        parsed = true;
                                        byte[] fullPacket = new byte[i + 1];
                                        System.arraycopy(bufData, 0, fullPacket, 0, fullPacket.length);
                                        // The frame is passed on with both its 0xAA and 0xBB
                                        // markers.
                                        BluetoothConnection.onBluetoothDataReceived(owner, fullPacket);

                                        this.buf = new ByteArrayOutputStream();
                                        if(bufData.length == fullPacket.length) {
                                            bufData = null;
                                        } else {
                                            // Whatever follows the frame is kept, and the loop
                                            // runs again on it if at least 7 bytes remain.
                                            this.buf.write(bufData, fullPacket.length, bufData.length - fullPacket.length);
                                            bufData = this.buf.toByteArray();
                                        }
                                        break;
                                    }
                                }
                            }
                            // With no terminator yet, the trimmed partial frame stays in buf for
                            // more input.
                            if(!parsed) {
                                break;
                            }
                        } // end while
                    } else {
                        // framed mode: read length byte etc.
                        if(bufData.length > 1) {
                            // Frame length is byte[1] + 3; for example, 02 04 followed by five
                            // bytes is one 7-byte frame. Every complete frame in the buffer is
                            // emitted, and a single byte waits for more.
                            while(bufData.length > 1 && (bufData[1] & 0xFF) + 3 <= bufData.length) {
                                byte[] framedPacket = new byte[(bufData[1] & 0xFF) + 3];
                                System.arraycopy(bufData, 0, framedPacket, 0, framedPacket.length);
                                BluetoothConnection.onBluetoothDataReceived(owner, framedPacket);

                                this.buf = new ByteArrayOutputStream();
                                if(bufData.length == framedPacket.length) {
                                    bufData = null;
                                    break;
                                } else {
                                    this.buf.write(bufData, framedPacket.length, bufData.length - framedPacket.length);
                                    bufData = this.buf.toByteArray();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Only the first failure acts: clearing running ends this loop and stops the error
                // task from being started twice.
                if(owner.running) {
                    owner.running = false;
                    Thread errorThread = new Thread(new ReadErrorTask(this));
                    errorThread.start();
                }
            }

            if(owner.running) {
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e) {
                    ;
                }
            }
        } // end while(owner.running)
    } // end run()
}
