/*
 * Runnable that clears the owner's session key and session id by setting both to null.
 */
package com.zallatia.acom;

class ResetTask implements Runnable {
    final SdkContext owner;

    ResetTask(SdkContext owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.sessionKey = null;
        owner.sessionId = null;
    }
}
