/*
 * Mirrors the headset jack into the owning ReaderController by writing its noisy and micPresent
 * fields, then calling its notify and updateState methods. A noisy broadcast only raises noisy,
 * while a plug broadcast clears noisy and recomputes micPresent.
 */
package net.galravan.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Tracks the headset jack for ReaderController and writes its noisy and micPresent flags
 * directly.
 */
final class HeadsetPlugReceiver extends BroadcastReceiver {
    private ReaderController owner;

    HeadsetPlugReceiver(ReaderController owner) {
        this.owner = owner;
    }

    public final void onReceive(Context context, Intent intent) {

        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            owner.noisy = true;
            owner.updateState();
        }

        // Noisy is cleared before the change check, so it resets even when micPresent ends up
        // unchanged.
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            owner.noisy = false;

            int headphoneState = intent.getExtras().getInt("state");
            int micState = intent.getExtras().getInt("microphone");
            // Ready only with both extras equal to 1, so a headset without a mic (state 1,
            // microphone 0) counts as absent.
            boolean audioEnabled = headphoneState == 1 && micState == 1;

            // abort if state has not changed
            if (audioEnabled == owner.micPresent) return;
            owner.micPresent = audioEnabled;

            // Arrival only notifies, but removal also refreshes the controller's state.
            if (owner.micPresent) {
                owner.notifyReady();
            } else {
                owner.notifyNotReady();
                owner.updateState();
            }
        }
    }
}
