package com.bbpos.emvswipe;

/**
 * Task responsible for notifying listener of "Waiting for card" state.
 * 
 */
final class NotifyWaitingForCardTask implements Runnable {

	// mode of card check
	private final EmvSwipeController.CheckCardMode cardCheckMode;

	/**
	 * The controller argument is not stored, and the listener is reached through the static field.
	 */
	NotifyWaitingForCardTask(EmvSwipeControllerImpl controller, EmvSwipeController.CheckCardMode cardCheckMode) {
		
		this.cardCheckMode = cardCheckMode;
	}

	@Override
	public final void run() {
		// This calls the listener directly and involves no KSN request or device command.
		EmvSwipeControllerImpl.listener.onWaitingForCard(cardCheckMode);
	}
}
