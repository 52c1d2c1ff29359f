package com.zallatia.acom;

import com.zallatia.acom.io.Transport;
import com.zallatia.acom.tasks.AbstractTask;
import IDTech.MSR.XMLManager.Config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The task manager: runs the reader's tasks one at a time on their own thread, over one transport
 * and config.
 */
public class SdkContext {
	private final Transport transport;
	private final Config config;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "uniMag-tasks");
			// Daemon, so the task thread does not keep the process alive.
			t.setDaemon(true);
			return t;
		}
	});
	private volatile AbstractTask current;
	/** Generation of submitted tasks; stopAll() moves it on, so queued tasks are skipped. */
	private volatile int generation;

	/** Session of the reader's secure exchanges; cleared by resetSession(). */
	byte[] sessionKey;
	String sessionId;

	public SdkContext(Transport transport, Config config) {
		this.transport = transport;
		this.config = config;
	}

	public Transport getTransport() {
		return transport;
	}

	public Config getConfig() {
		return config;
	}

	/** Queues a task; it runs after those queued before it. */
	public void submit(final AbstractTask task) {
		// The generation is read at submit time. A stopAll in between makes the queued run return
		// without starting the task.
		final int submitted = generation;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (submitted != generation) {
					return;
				}
				// Set before run so stopAll can reach the running task.
				current = task;
				task.run();
			}
		});
	}

	/** Called by a task when its body has ended. */
	public void onTaskFinished() {
		current = null;
	}

	public boolean isIdle() {
		return current == null;
	}

	/** Stops the running task and drops the queued ones. */
	public void stopAll() {
		generation++;
		AbstractTask task = current;
		if (task != null) {
			task.stop();
		}
	}

	/** Clears the session once the tasks queued so far have run. */
	public void resetSession() {
		// Goes straight to the executor with no generation check, so an earlier stopAll does not
		// drop the reset.
		executor.execute(new ResetTask(this));
	}
}
