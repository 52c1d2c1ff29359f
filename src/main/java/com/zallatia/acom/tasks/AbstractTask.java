package com.zallatia.acom.tasks;

import android.os.Handler;
import android.os.Looper;

import com.zallatia.acom.DebugLog;
import com.zallatia.acom.SdkContext;
import com.zallatia.acom.Tones;
import com.zallatia.acom.io.Link;
import com.zallatia.acom.io.ReadResult;
import com.zallatia.acom.io.Reader;
import com.zallatia.acom.io.SavedState;
import com.zallatia.acom.io.Transport;
import IDTech.MSR.XMLManager.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Base for device tasks; run() brackets getCompletion() with suspend()/resume() and posts the
 * completion to the main looper afterwards.
 */
public abstract class AbstractTask implements Reader, Runnable {
	public final Transport transport;
	public final Link link;
	public final Config config;

	public final String taskName;
	
	protected final SdkContext context;

	public AbstractTask(SdkContext context) {
		this.context = context;
		
		transport = context.getTransport();
		link = transport.getLink();
		config = context.getConfig();
		
		// Built once from getType(), so subclasses must return a type without depending on their
		// own constructor having run.
		taskName = getType().name() + "Task";
	}
	
	public abstract TaskType getType();

	/**
	 * Volatile so a stop() from another thread is seen by the task thread without holding the
	 * lock.
	 */
	private volatile boolean stopRequested = false;
	private final Object lock = new Object();
	
	/**
	 * Sets the stopping flag, so the task will finish ASAP.
	 * Also wakes up a pending waitSeconds().
	 */
	public void stop() {
		stopRequested = true;
		synchronized (lock) {
			lock.notify();
		}
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * Returns true only when woken before the full duration, by stop() or a spurious wakeup; a
	 * zero or sub-millisecond duration waits indefinitely, since wait(0) has no timeout.
	 */
	public boolean waitSeconds(double seconds) {
		// Fractions below a millisecond truncate, e.g. 0.0005 seconds becomes 0.
		long msecDuration = (long) (seconds * 1000);
		long start = System.currentTimeMillis();
		
		try {
			synchronized (lock) {
				lock.wait(msecDuration);
			}
		} catch (InterruptedException e) {
			// IGNORED
		}
		
		// Return true if the wait was woken up ahead of schedule, 
		// otherwise return false:
		
		long elapsed = System.currentTimeMillis() - start;
		return (elapsed < msecDuration);
	}
	
	/**
	 * Send a command to the device and return the response.
	 * 
	 * @param cmd Command buffer
	 * @param timeoutSec Timeout in seconds
	 * @return The read result
	 */
	public ReadResult<byte[]> send(byte[] cmd, double timeoutSec) {
		return transceive(cmd, timeoutSec, false, false);
	}
	
	/**
	 * Send a command to the device and return the response.
	 * 
	 * @param cmd Command buffer
	 * @param timeoutSec Timeout in seconds
	 * @param swr00 Passed on to the transport
	 * @param swRBusy Passed on to the transport
	 * @return The read result
	 */
	public ReadResult<byte[]> transceive(byte[] cmd, double timeoutSec, boolean swr00, boolean swRBusy) {
		long start = System.currentTimeMillis();
		
		ReadResult<byte[]> result = transport.sendCommand(this, cmd, timeoutSec, swr00, swRBusy);
		
		long end = System.currentTimeMillis();

		String packetStr = "";
		// Only the first packet is always logged; the second is added when present and different
		// from the first.
		if (result.packets != null) {
			packetStr = "Read " + Tones.bytesToString(result.packets.get(0));
			if (result.packets.size() > 1 && !Arrays.equals(result.packets.get(0), result.packets.get(1))) {
				packetStr += " " + Tones.bytesToString(result.packets.get(1));
			}
		}
		
		DebugLog.info("RPD", String.format("%s after %.3fs. %s", result.status.name(), (end - start) / 1000.0, packetStr));
		return result;
	}

	// Reader interface functions:
	
	@Override
	public boolean accept(List<byte[]> replyPackets) {
		// Accept all packets and move on:
		return true;
	}

	@Override
	public void onFinished() {
		// Do nothing
	}
	
	/**
	 * Holds the link state between suspendLink() and resumeLink(); a second suspend before
	 * resuming overwrites it.
	 */
	private SavedState pending;

	/**
	 * Saves the link's state and clears it.
	 */
	protected void suspendLink() {
		pending = link.getSavedState();
		link.setSavedState(null);
	}

	/**
	 * Restores the link state saved by suspendLink().
	 */
	protected void resumeLink() {
		link.setSavedState(pending);
	}

	/**
	 * Called at the start of run(); suspends the link's state.
	 */
	public void suspend() {
		suspendLink();
	}

	/**
	 * Called after suspend() at the end of run(); restores the link's state.
	 */
	public void resume() {
		resumeLink();
	}
	
	/**
	 * @return The onCompletion runnable. May be null.
	 */
	protected abstract Runnable getCompletion();

	public void postToMain(Runnable r) {
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(r);
	}
	
	@Override
	public void run() {
		DebugLog.info(taskName, "started");
		
		// Link state is cleared while the task body runs and restored before the task is reported
		// finished.
		suspend();
		Runnable completion = getCompletion();
		resume();
		
		context.onTaskFinished();

		DebugLog.info(taskName, "stopped");
		
		// Completion runs on the main thread after onTaskFinished(), so it sees the context
		// already idle.
		if (completion != null) {
			new Handler(Looper.getMainLooper()).post(completion);
		}
	}
	
}
