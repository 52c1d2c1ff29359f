package com.zallatia.acom.io;

import java.util.List;

/**
 * The side that reads a reply through Transport.sendCommand: it says when the packets read so far
 * make a whole reply, and whether it has been asked to stop.
 */
public interface Reader {

	/**
	 * @param replyPackets every packet read since the command was sent, in order
	 * @return true when they make a whole reply, so the read ends
	 */
	boolean accept(List<byte[]> replyPackets);

	/** Called once when the read has ended, whatever its result. */
	void onFinished();

	/** A stop request ends the read as cancelled. */
	boolean isStopRequested();
}
