/*
 * Sends a single zero byte with timeout 3 and hands the reply to SwipeAckHandler, which decides
 * whether the reader is ready for a swipe.
 */
package com.zallatia.unimagsdk.task;

import com.zallatia.acom.DebugLog;
import com.zallatia.acom.io.ReadResult;
import com.zallatia.acom.tasks.AbstractTask;
import com.zallatia.acom.tasks.TaskType;
import IDTech.MSR.uniMag.ReaderController;
import IDTech.MSR.uniMag.ReaderEventListener;

public class SwipeAckTask extends AbstractTask {
	ReaderController reader;

	final ReaderEventListener listener;

	public SwipeAckTask(ReaderController reader) {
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
		DebugLog.info(taskName, "To Receive ACK for swipe");

		ReadResult<byte[]> result = send(new byte[1], 3);
		if (result.isCancelled()) {
			return null;
		}

		// A timeout also leaves b as one zero byte, so SwipeAckHandler reports its own timeout
		// message as well.
		if (result.isTimeout()) {
			this.listener
					.onMessage("Timeout error. Please try again after 10 seconds.");
		}
		// Without a successful reply the handler sees a zero first byte, not 0x06.
		byte[] b = new byte[1];

		if (result.isSuccess()) {
			b = result.values.get(0);
		}
		
		return new SwipeAckHandler(this, b);
	}
}
