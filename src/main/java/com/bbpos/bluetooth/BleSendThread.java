/*
 * Sends queued byte packets to the BLE GATT characteristic on its own thread while owner.running
 * is set, and does nothing below API level 18. When the queue is empty, the thread waits on
 * BluetoothConnection.syncObject until it is woken. With notifications enabled, each packet goes
 * out as one characteristic write, and the thread waits on syncObject after the write. Without
 * them, the packet is split into 18-byte writes with 2 ms gaps and no wait.
 */
package com.bbpos.bluetooth;

import android.annotation.SuppressLint;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class BleSendThread extends Thread {

    // filled by BluetoothConnection.sendBluetoothData on the caller's thread, emptied here
    List queue = Collections.synchronizedList(new ArrayList());
    private BluetoothConnection owner;

    private BleSendThread(BluetoothConnection owner) {
        this.owner = owner;
    }

    BleSendThread(BluetoothConnection owner, byte unused) {
        this(owner);
    }

    @Override
    @SuppressLint("NewApi")
    public final void run() {
        if(Build.VERSION.SDK_INT >= 18) {
            while(owner.running) {
                // running is re-checked each time round, so stopping ends the thread without
                // sending what is left in the queue.
                while(this.queue.size() <= 0) {
                    if(!owner.running) {
                        return;
                    }

                    synchronized(BluetoothConnection.syncObject) {
                        BluetoothConnection.log(owner, "[BLESendThread] Enter [1] bleSendLock.wait() ");

                        // The check is repeated under the lock, so a packet added, or running
                        // cleared, before the lock was taken prevents the wait.
                        if(this.queue.size() <= 0 && owner.running) {
                            try {
                                BluetoothConnection.syncObject.wait();
                            } catch (InterruptedException e) {
                                ;
                            }
                        }

                        BluetoothConnection.log(owner, "[BLESendThread] Leave [1] bleSendLock.wait() ");
                    }
                }

                if(owner.running) {
                    // Packets leave in the order they were queued.
                    byte[] packet = (byte[]) this.queue.remove(0);
                    int offset;
                    if(owner.notifyEnabled) {
                        BluetoothConnection.log(owner, "[BLESendThread] Command.isOTACommand : " + Command.isOTACommand);
                        // During OTA, each write is preceded by a 150 ms pause.
                        if(Command.isOTACommand) {
                            try {
                                Thread.sleep(150L);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }

                        owner.characteristic.setValue(packet);
                        synchronized(BluetoothConnection.syncObject) {
                            // The write is issued and the wait begins while the lock is held, so a
                            // wake-up sent under the same lock after the write cannot arrive
                            // before this thread is waiting.
                            owner.gatt.writeCharacteristic(owner.characteristic);
                            BluetoothConnection.log(owner, "[BLESendThread] Enter [2] bleSendLock.wait() ");

                            try {
                                BluetoothConnection.syncObject.wait();
                            } catch (InterruptedException e) {
                                ;
                            }

                            BluetoothConnection.log(owner, "[BLESendThread] Leave [2] bleSendLock.wait() ");
                        }
                    } else {
                        // split into 18-byte chunks
                        for(offset = 0; offset < packet.length; offset += 18) {
                            byte[] bleChunk = new byte[Math.min('\u0012', packet.length - offset)];
                            System.arraycopy(packet, offset, bleChunk, 0, bleChunk.length);
                            owner.characteristic.setValue(bleChunk);
                            owner.gatt.writeCharacteristic(owner.characteristic);

                            try {
                                Thread.sleep(2L);
                            } catch (InterruptedException e) {
                                ;
                            }
                        }
                    }
                }
            }
        }
    }

}
