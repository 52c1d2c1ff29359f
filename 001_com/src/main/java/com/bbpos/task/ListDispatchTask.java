/*
 * Hands the ArrayList captured at construction to deviceListener.onItems when the task runs.
 */
package com.bbpos.task;

import java.util.ArrayList;

final class ListDispatchTask implements Runnable {
	private ArrayList items;
	
	ListDispatchTask(EmvSwipeController2 ctrl, ArrayList list) {
		items = list;
	}
	
	public final void run() {
		EmvSwipeController2.deviceListener.onItems(items);
	}
}
