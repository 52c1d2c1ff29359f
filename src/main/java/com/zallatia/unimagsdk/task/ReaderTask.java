package com.zallatia.unimagsdk.task;

import com.zallatia.acom.DebugLog;
import com.zallatia.acom.io.ReadResult;
import com.zallatia.acom.tasks.AbstractTask;
import com.zallatia.acom.tasks.TaskType;
import IDTech.MSR.uniMag.ReaderController;
import IDTech.MSR.uniMag.ReaderEventListener;

/**
 * Detects the reader: with the link powering it, waits for the packet it sends when it comes up.
 * ACK (0x06) means it is ready; anything else means it came up badly and is power-cycled; nothing
 * in time means no reader is there.
 */
public class ReaderTask extends AbstractTask {
	ReaderController reader;
	final ReaderEventListener listener;
	private final double timeoutSec;

	public ReaderTask(ReaderController reader, double timeoutSec) {
		super(reader.getTaskManager());
		this.reader = reader;
		this.listener = reader.getListener();
		this.timeoutSec = timeoutSec;
	}

	@Override
	public TaskType getType() {
		return TaskType.Connect;
	}

	/** The reader is powered by the link's state, so it stays while waiting. */
	@Override
	public void suspend() {
	}

	@Override
	public void resume() {
	}

	@Override
	protected Runnable getCompletion() {
		DebugLog.info(taskName, "To detect the reader");
		// A null command only listens, so a packet that came before this task still counts.
		ReadResult<byte[]> result = transceive(null, timeoutSec, false, false);
		// A stop yields no completion at all.
		if (result.isCancelled()) {
			return null;
		}
		if (!result.isSuccess()) {
			return new ReaderTimeoutHandler(this);
		}
		// Success needs at least one accepted packet, so values has a first entry.
		byte[] b = result.values.get(0);
		// An empty first packet also takes the reset path.
		if (b.length > 0 && b[0] == 0x06) {
			return new Runnable() {
				@Override
				public void run() {
					reader.onConnected();
				}
			};
		}
		return new ReaderResetHandler(this);
	}
}
