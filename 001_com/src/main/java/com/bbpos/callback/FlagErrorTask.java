/*
 * Runnable that stores a boolean and, when run, delivers it to onFlagError on whatever listener
 * the controller then holds.
 */
package com.bbpos.callback;

final class FlagErrorTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;

   FlagErrorTask(BBDeviceController controller, boolean flag) {
      this.controller = controller;
      this.flag = flag;
   }

   @Override
   public final void run() {
      this.controller.listener.onFlagError(this.flag);
   }
}
