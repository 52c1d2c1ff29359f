/*
 * Stand-in for IDTech.MSR.uniMag.ReaderEventListener (vendor library that no registry serves): the
 * callbacks the com.zallatia tasks deliver on the main thread. Written from those callers.
 */
package IDTech.MSR.uniMag;

public interface ReaderEventListener {
	/** A swipe: the reader's flag byte and the track data. */
	void onCardData(byte flag, byte[] data);

	/** The reply to a command, or a single zero byte when it failed. */
	void onCommandResult(int commandId, byte[] data);

	/** A message for the user (timeouts, cancel results). */
	void onMessage(String message);

	/** The reader is waiting for a swipe. */
	void onSwipeReady();

	/** Card data has begun to arrive. */
	void onDataReceiving();

	/** A swipe was refused and the reader restarted. */
	void onSwipeRejected();
}
