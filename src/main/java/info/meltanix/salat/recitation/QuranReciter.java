package info.meltanix.salat.recitation;

import java.io.File;
import java.net.URL;
import java.util.Locale;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.quran.QuranicVerse;

/**
 * A reciter: one audio file a verse, named SSSVVV.mp3, kept locally under
 * PATH_EXTERNAL_STORAGE/meltanix/audio/&lt;folder&gt;/ and served under the same folder name.
 */
public class QuranReciter {

	private static final String SERVER = "https://audio.example/audio/";

	private final String name;
	private final String folder;

	QuranReciter(String name, String folder) {
		this.name = name;
		this.folder = folder;
	}

	public String getName() {
		return name;
	}

	/** The local audio file of verse v. */
	public File getFile(QuranicVerse v) {
		// Same folder and file name as getURL, so a download lands where this method looks.
		return new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/audio/" + folder + "/" + getFileName(v));
	}

	/** Where the audio file of verse v is fetched from. */
	public URL getURL(QuranicVerse v) {
		return IOEssentials.toURL(SERVER + folder + "/" + getFileName(v));
	}

	private static String getFileName(QuranicVerse v) {
		// Locale.US keeps the digits ASCII whatever the default locale; 2:255 gives "002255.mp3".
		return String.format(Locale.US, "%03d%03d.mp3", v.getSectionNumber(), v.getVerseNumber());
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the name only; the folder is ignored.
		return o instanceof QuranReciter && ((QuranReciter) o).name.equals(name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}
