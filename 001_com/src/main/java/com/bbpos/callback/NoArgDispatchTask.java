/*
 * Runnable that, when run, calls onDispatch with no arguments on the controller's current
 * listener.
 */
package com.bbpos.callback;

final class NoArgDispatchTask implements Runnable {
   private BBDeviceController controller;

   NoArgDispatchTask(BBDeviceController controller) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      this.controller.listener.onDispatch();
   }
}
