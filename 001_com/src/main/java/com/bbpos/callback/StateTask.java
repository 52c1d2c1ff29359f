/*
 * Runnable that stores one TerminalState and, when run, reports it through onTerminalState on the
 * listener the controller holds at that time.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.TerminalState;

final class StateTask implements Runnable {
   private BBDeviceController controller;
   private final TerminalState state;

   StateTask(BBDeviceController controller, TerminalState state) {
      this.controller = controller;
      this.state = state;
   }

   @Override
   public final void run() {
      this.controller.listener.onTerminalState(this.state);
   }
}
