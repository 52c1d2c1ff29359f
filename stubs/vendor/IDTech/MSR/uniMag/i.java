/*
 * Stand-in for IDTech.MSR.uniMag.i (vendor library that no registry serves): the listener the SDK's
 * facade b reports to, under the names com.ralnenor ShuttleReader implements.
 */
package IDTech.MSR.uniMag;

public interface i {
	/** Card data: flag byte, track data. */
	void a(byte flag, byte[] data);

	/** The phone needs calibrating (auto-config). */
	void f();

	/** Connected. */
	void b();

	/** Disconnected. */
	void c();

	/** A message (timeouts, cancel results, auto-config failure). */
	void a(String message);

	/** A reader was plugged in and is about to be connected. */
	void a();

	/** Ready for a swipe. */
	void d();

	/** Asks whether to go on with the operation of this type; true to go on. */
	boolean b(int type, String message);

	/** A failure, with its description. */
	void a(int type, String message);

	/** A command's reply. */
	void a(int commandId, byte[] data);

	/** Auto-config progress in percent. */
	void a(int progress);

	/** Auto-config found a working profile. */
	void a(IDTech.MSR.XMLManager.c profile);

	/** Card data has begun to arrive. */
	void e();
}
