/*
 * Runnable holding a controller and a list reference; run reads the controller's listener and the
 * list into locals and invokes nothing on either.
 */
package com.bbpos.callback;

import com.bbpos.callback.BBDeviceController.DeviceListener;

import java.util.List;

final class ListTask implements Runnable {
   private BBDeviceController controller;
   private final List list;

   ListTask(BBDeviceController controller, List list) {
      this.controller = controller;
      this.list = list;
   }

   @Override
   public final void run() {
      DeviceListener listener = this.controller.listener;
      List items = this.list;
   }
}
