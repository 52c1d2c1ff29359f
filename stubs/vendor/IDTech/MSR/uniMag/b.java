/*
 * Stand-in for IDTech.MSR.uniMag.b, the IDTech.MSR.uniMag reader SDK's facade (vendor library that no
 * registry serves), with the members com.ralnenor ShuttleReader, ConfigLoadTask and ProfileLoadTask
 * call, written from those callers. It is the ReaderController reporting to an i listener.
 * Auto-config tries a few output settings in turn and keeps the first the reader comes up with;
 * the listener is asked to start it (i.f()) when the reader keeps coming up badly.
 */
package IDTech.MSR.uniMag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.zallatia.acom.DebugLog;
import com.zallatia.acom.io.ReadResult;
import com.zallatia.acom.io.SavedState;
import com.zallatia.acom.tasks.AbstractTask;
import com.zallatia.acom.tasks.TaskType;
import IDTech.MSR.XMLManager.Config;
import IDTech.MSR.XMLManager.c;

public class b extends ReaderController {
	/** Auto-config candidates: {sample rate, volume}. */
	static final int[][] CANDIDATES = {{48000, 100}, {48000, 75}, {44100, 100}, {44100, 75}, {48000, 50}};

	private final i callbacks;
	private final Context context;
	private String xmlPath;
	private BroadcastReceiver plugReceiver;
	/** Power-ups since the last connect or connection. */
	private volatile int powerUps;

	public b(final i callbacks, Context context) {
		super(new ReaderEventListener() {
			public void onCardData(byte flag, byte[] data) { callbacks.a(flag, data); }
			public void onCommandResult(int commandId, byte[] data) { callbacks.a(commandId, data); }
			public void onMessage(String message) { callbacks.a(message); }
			public void onSwipeReady() { callbacks.d(); }
			public void onDataReceiving() { callbacks.e(); }
			// the message sent just before has already told the listener
			public void onSwipeRejected() { }
		}, ReaderType.UNIMAG, new Config());
		this.callbacks = callbacks;
		this.context = context;
	}

	/** Verbose SDK log. */
	public void a(boolean verbose) {
		DebugLog.setEnabled(verbose);
	}

	/** Seconds to wait for the reader to come up on connect. */
	public void a(int seconds) {
		detectTimeoutSec = seconds;
	}

	/** Starts watching the headset jack: a plug is reported with i.a(), an unplug with i.c(). */
	public void a() {
		if (plugReceiver != null) return;
		plugReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (intent.getIntExtra("state", 0) == 1) callbacks.a();
				else {
					c();
					callbacks.c();
				}
			}
		};
		context.registerReceiver(plugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
	}

	/** Stops watching the jack and releases the line. */
	public void b() {
		if (plugReceiver != null) {
			context.unregisterReceiver(plugReceiver);
			plugReceiver = null;
		}
		stop();
		link.close();
	}

	/** Disconnects at the app's asking, so the listener is not told (Reader tears each probe down so). */
	public void c() {
		stop();
	}

	/** Connects: powers the reader and detects it; i.b() when it is there. */
	public void d() {
		powerUps = 0;
		start(SavedState.T_2000Hz);
	}

	/**
	 * ReaderTask power-cycles a reader that comes up badly; one that does so three times in a row
	 * at these settings means the phone needs calibrating: i.f() instead of a fourth try.
	 */
	@Override
	public void start(SavedState state) {
		if (++powerUps > 3) {
			callbacks.f();
			return;
		}
		super.start(state);
	}

	/** Cancels a swipe. */
	public void e() {
		cancelSwipe();
	}

	/** Stops auto-config. */
	public void f() {
		getTaskManager().stopAll();
	}

	/** The XML config file to load; null for the built-in settings. */
	public void a(String path) {
		xmlPath = path;
	}

	/** Loads the XML config file set by a(String) when asked to; true if it was read. */
	public boolean b(boolean load) {
		return load && xmlPath != null && config.load(xmlPath);
	}

	/** Starts auto-config from the settings in this XML file (or the current ones if null). */
	public void a(String path, boolean start) {
		if (path != null) config.load(path);
		if (start) getTaskManager().submit(new AutoConfigTask());
	}

	/** Applies a profile and connects with it. */
	public void a(c profile) {
		config.copyFrom(profile);
		d();
	}

	@Override
	public void onConnected() {
		powerUps = 0;
		callbacks.b();
	}

	/** Tries each candidate setting: powers the reader with it and waits for its ACK. */
	class AutoConfigTask extends AbstractTask {
		AutoConfigTask() {
			super(getTaskManager());
		}

		@Override
		public TaskType getType() {
			return TaskType.AutoConfig;
		}

		@Override
		protected Runnable getCompletion() {
			for (int n = 0; n < CANDIDATES.length; n++) {
				final int progress = 100 * n / CANDIDATES.length;
				postToMain(new Runnable() { public void run() { callbacks.a(progress); } });
				// the whole line goes quiet, the last command's audio too, so the reader powers up anew
				link.close();
				config.sampleRate = CANDIDATES[n][0];
				config.volume = CANDIDATES[n][1];
				link.setSavedState(SavedState.T_2000Hz);
				ReadResult<byte[]> r = transceive(null, 1, false, false);
				if (r.isCancelled()) return null;
				if (r.isSuccess() && r.values.get(0)[0] == 0x06) {
					final c profile = new c();
					profile.copyFrom(config);
					return new Runnable() { public void run() { callbacks.a(profile); } };
				}
			}
			link.setSavedState(null);
			return new Runnable() { public void run() { callbacks.a("Auto Config failed: no setting worked"); } };
		}
	}
}
