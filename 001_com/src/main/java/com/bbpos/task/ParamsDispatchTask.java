/*
 * Hands the Hashtable captured at construction to deviceListener.onParams when the task runs.
 */
package com.bbpos.task;

import java.util.Hashtable;

final class ParamsDispatchTask implements Runnable {
	private Hashtable table;
	
	ParamsDispatchTask(EmvSwipeController2 ctrl, Hashtable dict) {
		table = dict;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onParams(table);
	}
}
