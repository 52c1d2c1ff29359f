/*
 * Asks the controller stored on the owner to wait for a card by swipe or insert. The controller
 * must already be set, as DeviceScanTask does, or run throws NullPointerException.
 */
package com.elvevo.core;

import com.bbpos.wisepad.WisePadController;

import java.util.Hashtable;

class NomadCheckCardTask implements Runnable {
    final Nomad owner;

    NomadCheckCardTask(Nomad owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Hashtable<String, Object> checkCardConfig = new Hashtable<String, Object>();
        checkCardConfig.put("checkCardMode", WisePadController.CheckCardMode.SWIPE_OR_INSERT);
        owner.wisePadController.checkCard(checkCardConfig);
    }
}
