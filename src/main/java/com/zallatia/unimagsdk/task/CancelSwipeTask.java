/*
 * Sends a one-byte cancel command with a timeout of 3, then hands the reader's reply to
 * CancelSwipeHandler, which reports it to the listener.
 */
package com.zallatia.unimagsdk.task;

import com.zallatia.acom.DebugLog;
import com.zallatia.acom.io.ReadResult;
import com.zallatia.acom.tasks.AbstractTask;
import com.zallatia.acom.tasks.TaskType;
import IDTech.MSR.uniMag.ReaderController;
import IDTech.MSR.uniMag.ReaderEventListener;

public class CancelSwipeTask extends AbstractTask {
	private ReaderController reader;
	final ReaderEventListener listener;

	public CancelSwipeTask(ReaderController reader) {
		super(reader.getTaskManager());
		this.reader = reader;
		this.listener = reader.getListener();
	}

	@Override
	public TaskType getType() {
		return TaskType.Command;
	}

	@Override
	protected Runnable getCompletion() {
		DebugLog.info(taskName, "To cancel swipe");

		ReadResult<byte[]> result = send(new byte[] { 5 }, 3);
		// A cancelled send yields no completion, so nothing is reported.
		if (result.isCancelled())
			return null;
		// Without a successful reply the handler gets one zero byte and reports failure.
		byte[] b = new byte[1];
		if (result.isSuccess()) {
			b = result.values.get(0);
		}
		return new CancelSwipeHandler(this, b);
	}
}
