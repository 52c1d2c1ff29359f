/*
 * Runnable holding a Hashtable from construction; run passes it unchanged to onTableNotify on
 * whatever listener the controller has.
 */
package com.bbpos.callback;

import java.util.Hashtable;

final class TableNotifyTask implements Runnable {
   private BBDeviceController controller;
   private final Hashtable table;

   TableNotifyTask(BBDeviceController controller, Hashtable table) {
      this.controller = controller;
      this.table = table;
   }

   @Override
   public final void run() {
      this.controller.listener.onTableNotify(this.table);
   }
}
