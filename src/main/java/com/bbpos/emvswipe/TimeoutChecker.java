package com.bbpos.emvswipe;

import com.bbpos.emvswipe.EmvSwipeController.Error;

/**
 * Waits for a reply to one sent command, then retries with the volume boost toggled or reports a
 * failure.
 */
final class TimeoutChecker extends Thread {
	boolean cancelled = false;
	private CommandQueue owner;
	private DeviceCommand command;
	TimeoutChecker(CommandQueue owner, DeviceCommand command) {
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
				// While a response is expected, only one retry is made before the engine lock is
				// released.
				if (owner.retryCount > 0) {
					// already retried, no response, let's break
					synchronized (EmvSwipeDriver.lock) {
						EmvSwipeDriver.lock.notify();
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

			// Four retries exhaust the budget; the error depends on a corrupt reply seen by the receiver and on the command
			// id, 126 or 80.
			if (owner.retryCount >= 4) {
				if (EmvSwipeDriver.audioHelper.errorDetected) {
					EmvSwipeDriver.audioHelper.errorDetected = false;
					owner.reader.notifyError(Error.CRC_ERROR, "");
				} else if (owner.currentCommand.getCommand() == 126) {
					owner.reader.notifyCancelCheckCardResult(false);
				} else {
					if (owner.currentCommand.getCommand() == 80) {
						synchronized (EmvSwipeDriver.lock) {
							EmvSwipeDriver.lock.notify();
						}
					}
					owner.reader.notifyError(Error.TIMEOUT, "");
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
