package info.meltanix.salat.recitation;

import android.content.ComponentName;
import android.content.Context;

/**
 * What imams need from the app: a context for audio, and the receiver of media buttons.
 */
public class RecitationManager {

	/**
	 * Static and unsynchronized. Both getters return null until the setters run.
	 */
	private static Context context;
	private static ComponentName remoteControlReceiver;

	public static void setContext(Context c) {
		context = c;
	}

	public static Context getContext() {
		return context;
	}

	/** The receiver an imam registers for media buttons when its recitation begins. */
	public static void setRemoteControlReceiver(ComponentName receiver) {
		remoteControlReceiver = receiver;
	}

	public static ComponentName getRemoteControlReceiver() {
		return remoteControlReceiver;
	}
}
