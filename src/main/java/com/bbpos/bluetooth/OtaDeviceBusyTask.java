/*
 * Runnable that reports "Device busy" through BBDeviceOTAController.getInstance(null,
 * null).internalFunction1 with the flag true. Any Throwable from that call is caught and dropped,
 * so whoever runs it never sees a failure.
 */
package com.bbpos.bluetooth;

import com.bbpos.bbdevice.ota.BBDeviceOTAController;

final class OtaDeviceBusyTask
  implements Runnable
{
    OtaDeviceBusyTask( WisePadController controller )
    {
    }

    public final void run()
    {
        try
        {
            BBDeviceOTAController.getInstance(null, null).internalFunction1(true, "Device busy");
            return;
        }
        catch (Throwable throwable)
        {
            return;
        }
    }
}
