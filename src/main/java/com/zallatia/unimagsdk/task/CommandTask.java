/*
 * Sends a prepared command to the reader, retrying until a reply succeeds, and passes the reply
 * with its id to CommandResponseHandler. Command 103 gets one attempt with timeout 10, and others
 * get three attempts with timeout 4.
 */
package com.zallatia.unimagsdk.task;

import com.zallatia.acom.io.ReadResult;
import com.zallatia.acom.tasks.AbstractTask;
import com.zallatia.acom.tasks.TaskType;
import IDTech.MSR.uniMag.ReaderController;
import IDTech.MSR.uniMag.ReaderEventListener;

public class CommandTask extends AbstractTask {
	ReaderController reader;
	/**
	 * Shared by every instance and raised by CommandResponseHandler, so only the first 06EE reply
	 * to command 103 causes a restart.
	 */
	static int retryCount = 0;
	final int commandId;
	private final byte[] commandBytes;

	final ReaderEventListener listener;

	public CommandTask(ReaderController reader, byte[] commandBytes, int commandId) {
		super(reader.getTaskManager());
		this.listener = reader.getListener();
		this.commandBytes = commandBytes;
		this.commandId = commandId;
		this.reader = reader;
	}

	@Override
	public TaskType getType() {
		return TaskType.Command;
	}

	@Override
	protected Runnable getCompletion() {
		int attempts = 3;
		if (103 == commandId) {
			attempts = 1;
		}
		double timeout = 4;
		if (103 == commandId) {
			timeout = 10;
		}

		ReadResult<byte[]> result = null;
		for (int i = 1; i <= attempts; i++) {
			result = send(commandBytes, timeout);
			if (result.isCancelled())
				return null;
			if (result.isSuccess())
				break;
		}
				
		// If no attempt succeeded, the handler gets one zero byte.
		byte[] b = new byte[1];
		
		if (result.isSuccess())
			b = result.values.get(0);

		return new CommandResponseHandler(this, b);
	}
}
