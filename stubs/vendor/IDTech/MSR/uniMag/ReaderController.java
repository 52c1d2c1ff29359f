/*
 * Stand-in for IDTech.MSR.uniMag.ReaderController of the IDTech.MSR.uniMag reader SDK (vendor library
 * that no registry serves), written from its callers in com.zallatia.unimagsdk.task. It holds the
 * SDK's own internals together: the audio link (com.zallatia.acom.io.Link, commands encoded by
 * com.zallatia.unimagsdk.AudioEncoder), the task manager (com.zallatia.acom.SdkContext) and the
 * tasks that detect the reader, take a swipe, cancel it and send commands.
 */
package IDTech.MSR.uniMag;

import com.zallatia.acom.SdkContext;
import com.zallatia.acom.io.Link;
import com.zallatia.acom.io.SavedState;
import com.zallatia.acom.io.Transport;
import com.zallatia.unimagsdk.AudioEncoder;
import com.zallatia.unimagsdk.task.CancelSwipeTask;
import com.zallatia.unimagsdk.task.CommandTask;
import com.zallatia.unimagsdk.task.ReaderTask;
import com.zallatia.unimagsdk.task.SwipeAckTask;
import IDTech.MSR.XMLManager.Config;

public class ReaderController {
	protected final Config config;
	protected final Link link;
	private final SdkContext taskManager;
	private final ReaderEventListener listener;
	private final ReaderType readerType;
	private int swipeCount;
	/** How long ReaderTask waits for the reader to come up. */
	protected double detectTimeoutSec = 5;

	public ReaderController(ReaderEventListener listener, ReaderType readerType, Config config) {
		this.listener = listener;
		this.readerType = readerType;
		this.config = config;
		this.link = new Link(new AudioEncoder(), config);
		this.taskManager = new SdkContext(new Transport(link), config);
	}

	public SdkContext getTaskManager() {
		return taskManager;
	}

	public ReaderEventListener getListener() {
		return listener;
	}

	public ReaderType getReaderType() {
		return readerType;
	}

	public synchronized void countSwipe() {
		swipeCount++;
	}

	public synchronized int getSwipeCount() {
		return swipeCount;
	}

	/** Puts the line in this state (the power tone, or null for a self-powered reader) and detects the reader. */
	public void start(SavedState state) {
		link.setSavedState(state);
		taskManager.submit(new ReaderTask(this, detectTimeoutSec));
	}

	/** Stops the tasks and silences the line. */
	public void stop() {
		taskManager.stopAll();
		link.close();
	}

	public void restart() {
		stop();
		start(readerType == ReaderType.UNIJACK ? null : SavedState.T_2000Hz);
	}

	/** Main thread: ReaderTask has found the reader. */
	public void onConnected() {
	}

	/** Asks the reader for a swipe: onSwipeReady, then onCardData or a timeout message. */
	public void requestSwipe() {
		taskManager.submit(new SwipeAckTask(this));
	}

	/** Stops the swipe waiting for its card at once (it would hold the queue until its timeout), then sends the cancel. */
	public void cancelSwipe() {
		taskManager.stopAll();
		taskManager.submit(new CancelSwipeTask(this));
	}

	/** The reply comes as onCommandResult(commandId, ...). */
	public void sendCommand(byte[] command, int commandId) {
		taskManager.submit(new CommandTask(this, command, commandId));
	}
}
