package com.bbpos.app.controller;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Writes data to a GATT characteristic, either in one write or in 18-byte chunks.
 */
final class GattSender extends DataSender {
  private BluetoothGatt gatt;
  private BluetoothGattCharacteristic characteristic;
  private Object lock;

  protected GattSender(BluetoothGatt g, BluetoothGattCharacteristic c, Object l) {
    this.gatt = g;
    this.characteristic = c;
    this.lock = l;
  }

  @Override
  @SuppressLint("NewApi")
  protected final synchronized void send(byte[] data) {
    // For the main characteristic, one write, then block until another thread notifies the shared
    // lock. The write is made holding the lock, so a completion that comes at once still waits for
    // this wait.
    if (characteristic.getUuid().equals(BluetoothManager.characteristicUuid)) {
      synchronized(lock) {
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
        try {
          lock.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    } else {
      // Other characteristics get 18-byte pieces; 40 bytes go as 18, 18 and 4.
      for (int i = 0; i < data.length; i += 18) {
        byte[] temp = new byte[Math.min(18, data.length - i)];
        System.arraycopy(data, i, temp, 0, temp.length);

        characteristic.setValue(temp);
        gatt.writeCharacteristic(characteristic);
        try {
          // 50 ms between pieces spaces out the writes since no completion is awaited here.
          Thread.sleep(50);
        } catch (InterruptedException e) {

        }
      }
    }
  }
}
