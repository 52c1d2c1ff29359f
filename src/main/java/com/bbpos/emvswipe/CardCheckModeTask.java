package com.bbpos.emvswipe;

/**
 * Task responsible for notifying listener of "Waiting for card" state.
 * 
 */
final class CardCheckModeTask implements Runnable {

	// mode of card check
	private final EmvSwipeController.CheckCardMode cardCheckMode;

	/**
	 * The controller argument is not stored, and the listener is reached through the static field.
	 */
	CardCheckModeTask(EmvSwipeDriver controller, EmvSwipeController.CheckCardMode cardCheckMode) {
		
		// cardCheckMode goes to onWaitingForCard unchanged. A null mode is not checked here.
		this.cardCheckMode = cardCheckMode;
	}

	@Override
	public final void run() {
		// This calls the listener directly and involves no firmware version request or device
		// command.
		EmvSwipeDriver.listener.onWaitingForCard(cardCheckMode);
	}
}
