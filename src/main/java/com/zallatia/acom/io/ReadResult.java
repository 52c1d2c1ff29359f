package com.zallatia.acom.io;

import java.util.List;

/**
 * Outcome of one command/reply exchange.
 */
public class ReadResult<T> {

	public enum Status {
		/**
		 * CANCELLED covers both a stop request and an interrupted wait.
		 */
		SUCCESS, TIMEOUT, CANCELLED
	}

	public final Status status;
	/** Every packet read, in order; null when none came. */
	public final List<byte[]> packets;
	/** The reply's values, a repeated packet counted once; null unless the read succeeded. */
	public final List<T> values;

	public ReadResult(Status status, List<byte[]> packets, List<T> values) {
		this.status = status;
		this.packets = packets;
		this.values = values;
	}

	public boolean isSuccess() {
		return status == Status.SUCCESS;
	}

	public boolean isTimeout() {
		return status == Status.TIMEOUT;
	}

	public boolean isCancelled() {
		return status == Status.CANCELLED;
	}
}
