/*
 * Runnable carrying one boolean; run hands it to the controller's current listener through
 * onFlagDispatch, reading the listener only at run time.
 */
package com.bbpos.callback;

final class FlagDispatchTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;

   FlagDispatchTask(BBDeviceController controller, boolean flag) {
      this.controller = controller;
      this.flag = flag;
   }

   @Override
   public final void run() {
      this.controller.listener.onFlagDispatch(this.flag);
   }
}
