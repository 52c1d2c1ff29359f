// Stand-in for the reader vendor's over-the-air firmware update SDK (com.bbpos.bbdevice.ota), which no
// registry serves. The reader controllers only report to it: the end of an exchange (with an error
// text, or the device's answer) and the device information. It keeps the last of each; it updates
// no firmware.
package com.bbpos.bbdevice.ota;

import android.content.Context;

import java.util.Hashtable;

public class BBDeviceOTAController {
    private static BBDeviceOTAController instance;
    private boolean lastEnded;
    private String lastMessage;
    private Hashtable<String, String> deviceInfo;

    private BBDeviceOTAController() {
    }

    /** The one instance; the arguments of the first call are not needed by the stand-in. */
    public static synchronized BBDeviceOTAController getInstance(Context context, Object listener) {
        if (instance == null) {
            instance = new BBDeviceOTAController();
        }
        return instance;
    }

    /** An exchange with the device ended (true, with an error text or "") or answered (false, hex). */
    public synchronized void internalFunction1(boolean ended, String message) {
        lastEnded = ended;
        lastMessage = message;
    }

    /** The device information read for an update. */
    public synchronized void internalFunction2(Hashtable<String, String> info) {
        deviceInfo = info;
    }
}
