/*
 * Works only in EMV-handler mode, where the tag table goes to emvHandler.setTags; in frame mode
 * CMD_NOT_AVAILABLE is reported. An unready driver makes the task do nothing.
 */
package com.bbpos.emvswipe;

import java.util.Hashtable;

final class SetTagsTask implements Runnable {

	private EmvSwipeDriver EmvSwipeDriver;

	private final Hashtable tags;
	
	SetTagsTask(EmvSwipeDriver EmvSwipeDriver, Hashtable tags) {
		this.EmvSwipeDriver = EmvSwipeDriver;
		this.tags = tags;
	}
	
	@Override
	public void run() {
		if (!EmvSwipeDriver.isReady()) {
			return;
		}
		
		if (EmvSwipeDriver.useEmvHandler) {
			EmvSwipeDriver.emvHandler.setTags(tags);
		} else {
			EmvSwipeDriver.notifyError(EmvSwipeController.Error.CMD_NOT_AVAILABLE, "");
		}
	}

}
