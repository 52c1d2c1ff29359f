package com.evlalio.bluetooth;

/**
 * Callbacks for the Bluetooth link, delivered through the manager.
 */
public interface BluetoothListener {

    /**
     * It's invoked when the connection to the device is lost.
     */
    void onDisconnected();

    /**
     * It's invoked when the data from the device is received.
     */
    void onData(int length, byte[] data);

    /**
     * Called with a device event code.
     */
    void onEvent(int eventCode);

    /**
     * Called with a command type from the device.
     */
    void onCommand(int commandType);

    /**
     * It's invoked when an error occurs.
     */
    void onError(int errorCode, String errorMessage);

    /**
     * It's invoked when the BluetoothManager is connected to the device successfully.
     */
    void onConnected();

}
