/*
 * Stand-in for the USB cable to a reader (the host's USB stack, under Robolectric): a shadow of
 * UsbDeviceConnection on top of Robolectric's, whose bulk transfers on an IN endpoint read what the
 * plugged reader wrote (waiting up to the timeout) and on an OUT endpoint go to that reader
 * (Robolectric's own shadow writes every bulk transfer to one outgoing stream). plug() attaches a
 * reader to Robolectric's UsbManager shadow as a device with the given vendor and product id and
 * one interface of two bulk endpoints. Tests name it in @Config(shadows = UsbReaderPort.class).
 */
package com.bbpos.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class UsbReaderPort extends ShadowUsbDeviceConnection {
    private static BytePipe toHost;
    private static BytePipe toReader;

    /** Plugs the reader in as USB device vendor/product, with the permission granted. */
    public static UsbDevice plug(Context context, int vendor, int product, FramedCardReader reader) {
        toHost = new BytePipe();
        toReader = new BytePipe();
        reader.attach(toReader.in, toHost.out);
        UsbInterface usbInterface = new UsbInterface(0, 0, "reader", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", vendor, product, 0, 0, 0, "stand-in", "card reader",
                "1.0", new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false).build(new android.hardware.usb.IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            int n = toHost.poll(buffer, offset, length, timeout);
            return n > 0 ? n : -1;
        }
        try {
            toReader.out.write(buffer, offset, length);
            return length;
        } catch (IOException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
