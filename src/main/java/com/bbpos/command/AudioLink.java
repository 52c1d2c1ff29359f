package com.bbpos.command;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a link's frames to the reader: to a stream (Bluetooth 2.0 socket, serial, USB) or to a
 * Bluetooth LE characteristic in pieces of at most 20 bytes, each after the last one's write is
 * confirmed: the host's write callback notifies the lock it handed in.
 */
final class AudioLink {
    private final OutputStream out;
    private final BluetoothGatt gatt;
    private final BluetoothGattCharacteristic characteristic;
    private final Object lock;

    AudioLink(OutputStream out) {
        this.out = out;
        this.gatt = null;
        this.characteristic = null;
        this.lock = null;
    }

    AudioLink(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, Object lock) {
        this.out = null;
        this.gatt = gatt;
        this.characteristic = characteristic;
        this.lock = lock;
    }

    final synchronized boolean send(byte[] frame) {
        try {
            if (out != null) {
                out.write(frame);
                out.flush();
            } else {
                for (int offset = 0; offset < frame.length; offset += 20) {
                    byte[] piece = new byte[Math.min(20, frame.length - offset)];
                    System.arraycopy(frame, offset, piece, 0, piece.length);
                    synchronized (lock) {
                        characteristic.setValue(piece);
                        if (!gatt.writeCharacteristic(characteristic)) {
                            return false;
                        }
                        lock.wait();
                    }
                }
            }
            return true;
        } catch (IOException | InterruptedException e) {
            return false;
        }
    }

    /** Pushes out anything still buffered before a frame is written again. */
    final synchronized void flush() {
        try {
            if (out != null) {
                out.flush();
            }
        } catch (IOException e) {
        }
    }
}
