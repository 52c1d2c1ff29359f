/*
 * Looks for an attached device with the configured vendor and product id, opens the bulk endpoints
 * of its first interface, and bridges them to a stream pair handed to owner.connectUsbStreams. A
 * background thread polls the IN endpoint and feeds a pipe that the link reads. Writes go
 * synchronously to the OUT endpoint. close() clears the running flag that ends that thread and
 * then closes the connection.
 */
package com.bbpos.command;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * The USB side of the facade: finds the reader by vendor and product id, opens its bulk
 * endpoints and bridges them to a pair of streams on which the link runs.
 */
final class UsbController {
    /**
     * These ids are static, so configure() changes them for every instance.
     */
    private static int vendorId = 5538;
    private static int productId = 257;

    private final Context context;
    private final BBDeviceController owner;
    private UsbDeviceConnection connection;
    /**
     * Volatile because close() writes it from one thread while the polling thread reads it.
     */
    private volatile boolean running;

    UsbController(Context context, BBDeviceController owner) {
        this.context = context.getApplicationContext();
        this.owner = owner;
    }

    /** The vendor and product id of the reader to look for. */
    static void configure(int vendor, int product) {
        vendorId = vendor;
        productId = product;
    }

    /** Opens the reader if it is attached; false when no such device is attached. */
    final boolean findDevice() {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            return false;
        }
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                // Returns true even without permission: the device is present, and the error has
                // already been reported.
                if (!manager.hasPermission(device)) {
                    owner.reportErrorCode(BBDeviceController.ErrorCode.USB_DEVICE_PERMISSION_DENIED, "");
                    return true;
                }
                open(manager, device);
                return true;
            }
        }
        return false;
    }

    private void open(UsbManager manager, UsbDevice device) {
        // Only the first interface is used.
        UsbInterface usbInterface = device.getInterface(0);
        UsbEndpoint in = null;
        UsbEndpoint out = null;
        // Non-bulk endpoints are ignored; if several bulk endpoints share a direction, the last
        // one found is used.
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    in = endpoint;
                } else {
                    out = endpoint;
                }
            }
        }
        connection = manager.openDevice(device);
        // The short-circuit means claimInterface is tried only once the connection and both
        // endpoints exist; every one of these failures is reported as USB_DEVICE_NOT_FOUND.
        if (connection == null || in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            owner.reportErrorCode(BBDeviceController.ErrorCode.USB_DEVICE_NOT_FOUND, "");
            return;
        }
        try {
            // When the 4096-byte pipe is full, the polling thread blocks until the link reads.
            PipedInputStream fromReader = new PipedInputStream(4096);
            PipedOutputStream fromReaderWriter = new PipedOutputStream(fromReader);
            running = true;
            UsbEndpoint bulkIn = in;
            UsbEndpoint bulkOut = out;
            UsbDeviceConnection usb = connection;
            new Thread(() -> {
                // Each transfer reads at most one packet of the IN endpoint's size.
                byte[] buffer = new byte[bulkIn.getMaxPacketSize()];
                try {
                    while (running) {
                        // The 200 ms timeout makes the loop recheck running at least that often.
                        // Results of zero or below, from a timeout or an error, are skipped.
                        int n = usb.bulkTransfer(bulkIn, buffer, buffer.length, 200);
                        if (n > 0) {
                            fromReaderWriter.write(buffer, 0, n);
                            fromReaderWriter.flush();
                        }
                    }
                } catch (IOException e) {
                }
            }).start();
            // written straight to the OUT endpoint: a pipe would break once the thread that wrote last ends
            PipedOutputStream toReader = new PipedOutputStream() {
                @Override
                public void write(int b) {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    // Sends with a 1000 ms timeout on the caller's thread.
                    usb.bulkTransfer(bulkOut, b, off, len, 1000);
                }
            };
            // The link reads from fromReader and writes to toReader.
            owner.connectUsbStreams(fromReader, toReader);
        } catch (IOException e) {
            owner.reportErrorCode(BBDeviceController.ErrorCode.USB_DEVICE_NOT_FOUND, "");
        }
    }

    /** Stops the bridge threads and releases the reader. */
    final void close() {
        // The polling thread stops at its next check, within about one 200 ms transfer timeout.
        running = false;
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
