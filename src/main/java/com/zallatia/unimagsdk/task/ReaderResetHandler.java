/*
 * Stops the reader and starts it again, passing no saved state for a UniJack reader and the 2000
 * Hz state for others.
 */
package com.zallatia.unimagsdk.task;

import com.zallatia.acom.io.SavedState;
import IDTech.MSR.uniMag.ReaderType;

class ReaderResetHandler implements Runnable {
	final ReaderTask owner;

	ReaderResetHandler(ReaderTask owner) {
		this.owner = owner;
	}

	public void run() {
		owner.reader.stop();
		if (owner.reader.getReaderType() == ReaderType.UNIJACK)
			owner.reader.start(null);
		else
			owner.reader.start(SavedState.T_2000Hz);
	}
}
