package com.evlalio.bluetooth;

/**
 * Runnable that carries one received buffer and a length and, when run, passes both to the
 * manager's onDataReceived().
 */
class DataReceiveTask implements Runnable {
    private final byte[] data;
    private final int length;

    final BluetoothManager manager;

    DataReceiveTask(BluetoothManager manager, byte[] data, int length) {
        this.manager = manager;
        this.data = data;
        this.length = length;
    }

    @Override
    public void run() {
        this.manager.onDataReceived(this.data, this.length);
    }

}
