package com.bbpos.bluetooth;

import android.content.Context;

public final class ReaderDevice extends WisePadController {
    ReaderDevice(Context context, ReaderListener readerListener) {
        super(context, readerListener);
    }
}
