/*
 * Lists the five kinds of task; each task's log name appends "Task" to one.
 */
package com.zallatia.acom.tasks;

public enum TaskType {
	Connect,
	Swipe,
	Command,
	FwUpdate,
	AutoConfig,
}
