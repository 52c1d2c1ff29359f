package com.bbpos.app.controller;

import com.bbpos.emvswipe.EmvSwipeController;

/**
 * Runnable that builds the shared static audio helper, starts its audio with the reader's version
 * bytes, then configures it.
 */
final class ConnectTask implements Runnable {
    private BBDeviceController owner;
    private final EventForwarder connector;
    private final byte[] data;

    ConnectTask(BBDeviceController owner, EventForwarder connector, final byte[] data) {
        this.owner = owner;
        this.connector = connector;
        this.data = data;
    }

    @Override public final void run() {
        // This replaces the static helper that every controller shares, so each run drops the
        // previous instance.
        BBDeviceController.audioHelper = EmvSwipeController.getInstance(this.owner.context, connector);
        // The engine's audio starts with the reader's firmware version bytes, before the settings
        // below are applied.
        BBDeviceController.audioHelper.startAudioWithFirmwareVersion(this.data);
        BBDeviceController.audioHelper.setDetectDeviceChange(true);
        // A saved setting is applied only after activation, and only when it is not the empty
        // string.
        if (!AudioState.savedSetting.equals("")) {
            BBDeviceController.audioHelper.setAutoConfig(AudioState.savedSetting);
        }
    }
}
