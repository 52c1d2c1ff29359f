/*
 * Runnable holding a controller and a boolean set at construction; run reads the controller's
 * listener and that boolean, and makes no call with them.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.DeviceListener;

final class FlagPendingTask implements Runnable {
   private BBDeviceController controller;
   private final boolean flag;

   FlagPendingTask(BBDeviceController controller, boolean flag) {
      this.controller = controller;
      this.flag = flag;
   }

   @Override
   public final void run() {
      DeviceListener listener = this.controller.listener;
      boolean value = this.flag;
   }
}
