/*
 * Casts the owner's context to an Activity and posts a ReaderInitializer, built with this task,
 * onto the UI thread.
 */
package com.elvevo.core;

import android.app.Activity;

class UiThreadTask implements Runnable {
    final Rambler owner;

    UiThreadTask(Rambler owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ((Activity)this.owner.context).runOnUiThread(new ReaderInitializer(this));
    }
}
