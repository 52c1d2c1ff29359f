package com.zallatia.acom.io;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Command/reply exchanges over the link: plays the command, then reads packets until the reader
 * accepts them as a whole reply, the timeout passes, or the reader is asked to stop.
 */
public class Transport {
	private static final long POLL_MILLIS = 50;
	private final Link link;

	public Transport(Link link) {
		this.link = link;
	}

	public Link getLink() {
		return link;
	}

	/**
	 * @param cmd the command to play, or null to only listen
	 * @param swr00 and swRBusy: status-word options of other transports; this audio link has no
	 *              status words, so they change nothing here
	 */
	public ReadResult<byte[]> sendCommand(Reader reader, byte[] cmd, double timeoutSec,
			boolean swr00, boolean swRBusy) {
		List<byte[]> packets = new ArrayList<byte[]>();
		ReadResult.Status status = ReadResult.Status.TIMEOUT;
		// timeoutSec may be fractional: 0.5 gives 500 ms.
		long deadline = System.currentTimeMillis() + (long) (timeoutSec * 1000);
		try {
			// A command's reply is what comes after it; a listen also takes what came before.
			if (cmd != null) {
				link.clear();
				link.write(cmd);
			}
			while (true) {
				if (reader.isStopRequested()) {
					status = ReadResult.Status.CANCELLED;
					break;
				}
				long left = deadline - System.currentTimeMillis();
				if (left <= 0) {
					break;
				}
				// Waits at most 50 ms at a time, so a stop request is seen within about that long.
				byte[] packet = link.read(Math.min(left, POLL_MILLIS));
				if (packet != null) {
					packets.add(packet);
					// accept sees every packet so far and decides when the reply is whole.
					if (reader.accept(packets)) {
						status = ReadResult.Status.SUCCESS;
						break;
					}
				}
			}
		} catch (InterruptedException e) {
			status = ReadResult.Status.CANCELLED;
		} finally {
			// onFinished runs on every outcome, including an interrupt.
			reader.onFinished();
		}
		List<byte[]> values = null;
		if (status == ReadResult.Status.SUCCESS) {
			values = new ArrayList<byte[]>();
			for (byte[] p : packets) {
				// Only back-to-back repeats are dropped: A, A, B, A gives A, B, A.
				if (values.isEmpty() || !Arrays.equals(values.get(values.size() - 1), p)) {
					values.add(p);
				}
			}
		}
		return new ReadResult<byte[]>(status, packets.isEmpty() ? null : packets, values);
	}
}
