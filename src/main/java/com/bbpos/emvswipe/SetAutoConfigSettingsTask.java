/*
 * Applies an auto-configuration settings string to the shared Constants through Constants.update
 * when run.
 */
package com.bbpos.emvswipe;

final class SetAutoConfigSettingsTask implements Runnable {
    private final String data;

    SetAutoConfigSettingsTask(EmvSwipeDriver controller, String data) {
        this.data = data;
    }

    @Override
    public void run() {
        Constants.update(data);
    }
}
