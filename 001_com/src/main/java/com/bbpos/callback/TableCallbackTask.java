/*
 * Runnable that stores a Hashtable and on run delivers it to onTableCallback of the listener the
 * controller holds at that moment.
 */
package com.bbpos.callback;

import java.util.Hashtable;

final class TableCallbackTask implements Runnable {
   private BBDeviceController controller;
   private final Hashtable table;

   TableCallbackTask(BBDeviceController controller, Hashtable table) {
      this.controller = controller;
      this.table = table;
   }

   @Override
   public final void run() {
      this.controller.listener.onTableCallback(this.table);
   }
}
