package com.bbpos.wisepad;

/** Steps of setting up a Bluetooth classic link, reported to WisePadController.proceedWithStep. */
enum DeviceStep { VERSION_CHECKED }
