/*
 * Runnable that, when run, passes the boolean fixed at construction to onFlagCallback of the
 * controller's listener as read at that moment.
 */
package com.bbpos.callback;

final class FlagCallbackTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;

   FlagCallbackTask(BBDeviceController controller, boolean flag) {
      this.controller = controller;
      this.flag = flag;
   }

   @Override
   public final void run() {
      this.controller.listener.onFlagCallback(this.flag);
   }
}
