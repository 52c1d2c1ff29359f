/*
 * Runnable whose run calls onNotify, without arguments, on the listener the controller holds.
 */
package com.bbpos.callback;

final class NoArgTask implements Runnable {
   private BBDeviceController controller;

   NoArgTask(BBDeviceController controller) {
      this.controller = controller;
   }

   @Override
   public final void run() {
      this.controller.listener.onNotify();
   }
}
