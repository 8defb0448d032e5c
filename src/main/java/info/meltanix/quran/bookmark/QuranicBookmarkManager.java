/*
 * Maps a bookmark list's name to its text file in a fixed folder on external storage.
 */
package info.meltanix.quran.bookmark;

import info.meltanix.core.essentials.IOEssentialsAndroid;

import java.io.File;

/**
 * Where bookmark lists are kept on the device.
 */
public class QuranicBookmarkManager {

	private static final String BOOKMARKS_PATH = IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/bookmarks";

	/** PATH_EXTERNAL_STORAGE/meltanix/bookmarks/&lt;name&gt;.txt */
	public static File getBookmarkListFile(String name) {
		// For example, name "daily" gives daily.txt; the folder is not created here.
		return new File(BOOKMARKS_PATH, name + ".txt");
	}
}
