/*
 * Android-side helpers: reading a bundled asset as UTF-8 text through IOEssentials.copy, and
 * asking the platform's ConnectivityManager whether a network is up, unlike the socket probe in
 * IOEssentials.
 */
package info.meltanix.core.essentials;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class IOEssentialsAndroid {

	/**
	 * Resolved once, when the class is loaded.
	 */
	public static final String PATH_EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().getAbsolutePath();

	/**
	 * The UTF-8 text of an asset, or "" when it cannot be read.
	 */
	public static String readString(String asset, Context context) {
		try {
			InputStream in = context.getAssets().open(asset);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				IOEssentials.copy(in, out);
			} finally {
				in.close();
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}

	public static boolean gotInternetConnection(ConnectivityManager connectivityManager) {
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}
}
