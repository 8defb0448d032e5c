package info.meltanix.quran.text;

import info.meltanix.core.essentials.IOEssentialsAndroid;

import java.io.File;

/**
 * The text files on the device and on the text server.
 */
public class QuranicTextManager {

	public static final String TEXTS_PATH = IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/texts";

	public static File getTextFile(String name) {
		return new File(TEXTS_PATH, name);
	}

	public static File getTextFile(int id) {
		return getTextFile(String.valueOf(id));
	}
}
