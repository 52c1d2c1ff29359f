package com.bbpos.task;

import com.bbpos.task.CardReader.ErrorCode;

/**
 * Waits for a reply to one sent command, then retries with the volume boost toggled or reports a
 * failure.
 */
final class TimeoutChecker extends Thread {
	boolean cancelled = false;
	private AudioSender owner;
	private Frame command;
	TimeoutChecker(AudioSender owner, Frame command) {
		super();
		this.owner = owner;
		this.command = command;
	}
	
	@Override
	public final void run() {
		// Payloads over 200 bytes get 1.5 s instead of 1 s.
		int delay = 1000;
		if (command.getPayload() != null && command.getPayload().length > 200) {
			delay += 500;
		}
		try { Thread.sleep(delay); } catch (InterruptedException e) { e.printStackTrace(); }
		if (!cancelled) {
			if (owner.isExpectingResponse()) {
				// While a response is expected, only one retry is made before waitLock is
				// released.
				if (owner.retryCount > 0) {
					// already retried, no response, let's break
					synchronized (EmvSwipeController2.waitLock) {
						EmvSwipeController2.waitLock.notify();
					}
					owner.clearCurrentCommand();
				} else {
					// no response, try again
					owner.toggleVolumeBoost();
					owner.retryCount++;
					owner.pendingQueue.add(command);
					synchronized (owner.queueLock) {
						owner.queueLock.notify();
					}
				}
				return;
			}

			// Four retries exhaust the budget; the error depends on timedOut and on the command
			// id, 126 or 80.
			if (owner.retryCount >= 4) {
				if (EmvSwipeController2.timedOut) {
					owner.reader.postError(ErrorCode.CRC_ERROR);
				} else if (owner.currentCommand.getCommandId() == 126) {
					owner.reader.postStatus(false);
				} else {
					if (owner.currentCommand.getCommandId() == 80) {
						synchronized (EmvSwipeController2.waitLock) {
							EmvSwipeController2.waitLock.notify();
						}
					}
					owner.reader.postError(ErrorCode.TIMEOUT);
				}
				owner.clearCurrentCommand();
				return;
			}
			owner.toggleVolumeBoost();
			owner.retryCount++;
			owner.pendingQueue.add(command);
			synchronized (owner.queueLock) {
				owner.queueLock.notify();
			}
		}
	}
}
