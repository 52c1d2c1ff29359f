/*
 * Runnable carrying one Hashtable reference; run forwards it to onTableDispatch on the
 * controller's listener, looked up when the task executes.
 */
package com.bbpos.callback;

import java.util.Hashtable;

final class TableDispatchTask implements Runnable {
   private BBDeviceController controller;
   private final Hashtable table;

   TableDispatchTask(BBDeviceController controller, Hashtable table) {
      this.controller = controller;
      this.table = table;
   }

   @Override
   public final void run() {
      this.controller.listener.onTableDispatch(this.table);
   }
}
