package com.bbpos.command;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bbpos.command.BBDeviceController.SessionType;

import java.io.IOException;

/**
 * The Bluetooth side of the facade: scans for readers, connects the socket or the GATT given by
 * the host app and opens the link on it, and keeps what a handover to the legacy WisePad
 * controller needs (device, socket, GATT, characteristic, lock, input).
 */
final class ConfigHolder {
    private final Context context;
    private final BBDeviceController owner;
    BluetoothDevice device;
    BluetoothSocket socket;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic characteristic;
    Object lock;
    private Transaction transaction;
    private BroadcastReceiver discoveryReceiver;
    private ScanCallback scanCallback;

    ConfigHolder(Context context, BBDeviceController owner) {
        // The registered receiver holds the application context, so it is not tied to the caller's
        // activity lifetime.
        this.context = context.getApplicationContext();
        this.owner = owner;
    }

    final Transaction getTransaction() {
        return transaction;
    }

    /** Connects the socket (unless it already is) on a worker thread and opens the link on it. */
    final void connect(BluetoothDevice bluetoothDevice, BluetoothSocket bluetoothSocket) {
        device = bluetoothDevice;
        socket = bluetoothSocket;
        // This is set before the thread starts, so the pending state holds as soon as connect
        // returns. In this method it is cleared again only when the connect fails.
        AudioRouting.btConnectPending = true;
        new Thread(() -> {
            // RuntimeException is caught too, so any failure to connect is reported as
            // FAIL_TO_START_BTV2 instead of ending the thread unreported.
            try {
                // A socket that the host app already connected is used as it is.
                if (!bluetoothSocket.isConnected()) {
                    bluetoothSocket.connect();
                }
            } catch (IOException | RuntimeException e) {
                AudioRouting.btConnectPending = false;
                owner.reportErrorCode(BBDeviceController.ErrorCode.FAIL_TO_START_BTV2, "");
                return;
            }
            // The link is opened before the connected event, so the listener already has a working
            // link when it hears about the connection.
            owner.connectBluetoothSocket(bluetoothSocket, true);
            owner.onBluetoothConnected(bluetoothDevice);
        }).start();
    }

    /** Opens the link on a GATT connection the host app made; the reader's notifications feed `input`. */
    final void connectLe(BluetoothGatt bluetoothGatt, BluetoothGattCharacteristic gattCharacteristic, Transaction input, Object gattLock) {
        gatt = bluetoothGatt;
        characteristic = gattCharacteristic;
        transaction = input;
        lock = gattLock;
        // As in connect, the link is opened first and the connected event follows.
        owner.connectBluetoothLeDevice(bluetoothGatt, gattCharacteristic, input, false, gattLock);
        owner.onBleConnected(bluetoothGatt.getDevice());
    }

    /** Starts a classic discovery; each reader found is reported, the end of the scan too. */
    final void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            owner.reportErrorCode(BBDeviceController.ErrorCode.FAIL_TO_START_BTV2, "");
            return;
        }
        // The receiver is registered once per holder, and later scans reuse it.
        if (discoveryReceiver == null) {
            discoveryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                        BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // A found device without the device extra is reported with an empty
                        // address.
                        owner.notifySession(SessionType.BLUETOOTH_2, found == null ? "" : found.getAddress());
                    } else {
                        // The filter lets only two actions through, so this branch is
                        // ACTION_DISCOVERY_FINISHED, reported as the session flag turning false.
                        owner.notifySessionFlag(SessionType.BLUETOOTH_2, false);
                    }
                }
            };
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discoveryReceiver, filter);
        }
        adapter.startDiscovery();
    }

    /** Starts a Bluetooth LE scan; the scan ends with the first reader found. */
    final void startLe() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            owner.reportErrorCode(BBDeviceController.ErrorCode.BTV4_NOT_SUPPORTED, "");
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // The scan stops on the first result, so device holds exactly one reader.
                scanner.stopScan(this);
                device = result.getDevice();
                owner.notifySessionFlag(SessionType.BLUETOOTH_4, false);
            }

            @Override
            public void onScanFailed(int errorCode) {
                owner.notifySessionDetail(SessionType.BLUETOOTH_4, BBDeviceController.SessionDetail.TIMEOUT, "");
            }
        };
        scanner.startScan(scanCallback);
    }
}
