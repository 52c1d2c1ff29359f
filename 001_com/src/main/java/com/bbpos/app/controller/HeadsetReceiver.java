package com.bbpos.app.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Follows the headset jack: the audio reader needs a plug with a microphone line. The first
 * broadcast (sticky at registration) marks the receiver registered.
 */
final class HeadsetReceiver extends BroadcastReceiver {
    private final BBDeviceController owner;
    boolean registered = false;
    boolean connected = false;

    HeadsetReceiver(BBDeviceController owner) {
        this.owner = owner;
    }

    static boolean isReady(HeadsetReceiver receiver) {
        return receiver != null && receiver.registered && receiver.connected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra("state", 0);
        registered = true;
        connected = state == 1 && intent.getIntExtra("microphone", 0) == 1;
        owner.setHeadsetPlugged(state == 1);
    }
}
