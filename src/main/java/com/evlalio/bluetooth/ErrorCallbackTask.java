package com.evlalio.bluetooth;

/**
 * Runnable that holds one error code and message and delivers them through onError() to the
 * manager's listener when run, doing nothing if no listener is set at that moment.
 */
class ErrorCallbackTask implements Runnable {
    private final int errorCode;
    private final String message;
    final BluetoothManager manager;

    ErrorCallbackTask(BluetoothManager manager, int errorCode, String message) {
        this.manager = manager;
        this.errorCode = errorCode;
        this.message = message;
    }

    @Override
    public void run() {
        final BluetoothListener l = this.manager.listener;
        if (l != null) {
            l.onError(this.errorCode, this.message);
        }
    }

}
