package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

/**
 * Stand-in for the reader vendor's over-the-air update library (package com.bbpos.bbdevice.ota),
 * which no registry serves. Only the members this project calls: the reader SDKs hand it link
 * status notes and the device information they read, which it keeps for an update session.
 */
public final class BBDeviceOTAController {
    private static BBDeviceOTAController instance;

    private Context context;
    private Object listener;
    private boolean linkDown;
    private String lastStatus = "";
    private Hashtable deviceInfo = new Hashtable();

    private BBDeviceOTAController() {
    }

    /** The shared controller; a non-null context or listener replaces the one kept. */
    public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController();
        }
        if (context != null) {
            instance.context = context.getApplicationContext();
        }
        if (listener != null) {
            instance.listener = listener;
        }
        return instance;
    }

    /** A status note from the reader link: {@code stopped} marks the link as unusable for updates. */
    public synchronized void internalFunction1(boolean stopped, String status) {
        linkDown = stopped;
        lastStatus = status == null ? "" : status;
    }

    /** The device information read by the reader SDK (firmware version, product id, ...). */
    public synchronized void internalFunction2(Hashtable info) {
        deviceInfo = info == null ? new Hashtable() : new Hashtable(info);
        linkDown = false;
    }
}
