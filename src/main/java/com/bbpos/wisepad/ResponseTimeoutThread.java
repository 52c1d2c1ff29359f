/*
 * Waits for a reply to one request, then resends or gives up using the AudioPlayer's shared
 * retryCount and pendingRequest. With audio still queued it retries once, then clears; otherwise
 * it resends until retryCount reaches 4, then reports a failure and clears.
 */
package com.bbpos.wisepad;

/**
 * Internal class for handling timeouts when sending data out and waiting for response. This will
 * retry if timeout.
 * 
 */
final class ResponseTimeoutThread extends Thread {
	/**
	 * Setting this before the sleep ends makes run return without resending or reporting; it is
	 * checked only once, after the sleep.
	 */
	boolean cancelled = false;

	private CommandPacket request;

	private AudioPlayer player;

	ResponseTimeoutThread(AudioPlayer player, CommandPacket request) {
		super();
		this.player = player;
		this.request = request;
	}

	public final void run() {
		int sleepMs = 1000;

		// Payloads over 200 bytes get 1500 ms instead of 1000 ms.
		if (request.getData() != null && request.getData().length > 200) {
			sleepMs = 1500;
		}

		try {
			Thread.sleep(sleepMs);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (cancelled)
			return;
		if (player.hasPendingAudio()) {
			if (player.retryCount > 0) {
				player.clearRequest();
			} else {
				player.retryCount++;
				player.sendRequest(request);
			}
			return;
		}

		// The failure callback depends on the pending request's code: 0x7E reports a cancel check
		// card failure, 0x5C an enable or disable input amount failure chosen by
		// amountInputEnabled, and any other code CRC_ERROR while ackPending is set, else TIMEOUT.
		if (player.retryCount >= 4) {
			if (player.pendingRequest.getCode() == 0x7E) {
				player.controller.notifyCancelCheckCardResult(false);
			} else if (player.pendingRequest.getCode() == 0x5C) {
				if (WisePadController.amountInputEnabled) {
					player.controller.notifyEnableInputAmountResult(false);
				} else {
					player.controller.notifyDisableInputAmountResult(false);
				}
			} else {
				if (WisePadController.ackPending) {
					player.controller.notifyError(WisePadController.Error.CRC_ERROR);
				} else {
					player.controller.notifyError(WisePadController.Error.TIMEOUT);
				}
			}
			player.clearRequest();
		} else {
			player.retryCount++;
			player.sendRequest(request);
		}
	}
}
