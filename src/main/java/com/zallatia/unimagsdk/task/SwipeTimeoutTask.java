package com.zallatia.unimagsdk.task;

import com.zallatia.acom.DebugLog;
import com.zallatia.acom.io.ReadResult;
import com.zallatia.acom.tasks.AbstractTask;
import com.zallatia.acom.tasks.TaskType;
import IDTech.MSR.uniMag.ReaderController;
import IDTech.MSR.uniMag.ReaderEventListener;

import java.util.List;

/**
 * Waits for a card swipe after the reader has acknowledged the swipe request. The reader sends
 * the card as one packet: a flag byte, then the track data. The link keeps powering the reader
 * while the task waits.
 */
public class SwipeTimeoutTask extends AbstractTask {
	ReaderController reader;
	final ReaderEventListener listener;
	private final double timeoutSec;
	byte[] cardData;

	public SwipeTimeoutTask(ReaderController reader, double timeoutSec) {
		super(reader.getTaskManager());
		this.reader = reader;
		this.listener = reader.getListener();
		this.timeoutSec = timeoutSec;
	}

	@Override
	public TaskType getType() {
		return TaskType.Swipe;
	}

	/** The reader needs its power while the card is swiped, so the link state stays. */
	@Override
	public void suspend() {
	}

	@Override
	public void resume() {
	}

	/**
	 * Any reply to the swipe request counts as the reader's acknowledgement; the ready handler
	 * runs on the main thread.
	 */
	@Override
	public boolean accept(List<byte[]> replyPackets) {
		postToMain(new ReaderReadyHandler(this));
		return true;
	}

	@Override
	protected Runnable getCompletion() {
		DebugLog.info(taskName, "To wait for a swipe");
		// Nothing is sent: the task only waits up to timeoutSec for the card packet.
		ReadResult<byte[]> result = transceive(null, timeoutSec, false, false);
		// A cancelled wait has no completion to run.
		if (result.isCancelled()) {
			return null;
		}
		if (!result.isSuccess()) {
			return new SwipeTimeoutHandler(this);
		}
		// The first packet holds the whole card: the flag byte, then the track data.
		cardData = result.values.get(0);
		return new CardDataHandler(this);
	}
}
