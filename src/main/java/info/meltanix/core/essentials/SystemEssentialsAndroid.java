package info.meltanix.core.essentials;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import java.io.File;

public class SystemEssentialsAndroid {

	public static final int ANDROID_API_CODE = Build.VERSION.SDK_INT;

	/** Whether the platform shapes Arabic text itself (Android 3.0 and later). */
	public static final boolean ARABIC_LANGUAGE_SUPPORTED = Build.VERSION.SDK_INT >= 11;

	/** The key package whose presence unlocks the ad-free version. */
	private static final String AD_FREE_KEY = "info.meltanix.adfree";

	/**
	 * True when the package named AD_FREE_KEY is installed, whatever its version.
	 */
	public static boolean isAdFree(Context context) {
		try {
			context.getPackageManager().getPackageInfo(AD_FREE_KEY, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Free space on external storage, in megabytes.
	 */
	public static long getFreeSpaceOnExternalStorage() {
		// Bytes become whole megabytes, rounded down: 1572864 bytes gives 1.
		return new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE).getUsableSpace() / 1048576L;
	}

	public static void beep() {
		// Plays a 150 ms beep at full volume on the notification stream.
		ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
		tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
	}
}
