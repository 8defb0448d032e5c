package info.meltanix.quran.text;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.core.essentials.StringEssentials;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The text files on the device and on the text server. The index files Files.txt,
 * FileLengths.txt and FileCompletenesses.txt hold one line per text id (line id+1); the last two
 * as "id=value".
 */
public class QuranicTextManager {

	/**
	 * Local copies keep the server's names: index files by name, texts by their id.
	 */
	public static final String TEXTS_PATH = IOEssentialsAndroid.PATH_EXTERNAL_STORAGE + "/meltanix/texts";

	private static final String SERVER_ROOT = "https://texts.example/texts/";

	public static File getTextFile(String name) {
		return new File(TEXTS_PATH, name);
	}

	public static File getTextFile(int id) {
		return getTextFile(String.valueOf(id));
	}

	public static boolean updateTextsFile() {
		return fetch("Files.txt");
	}

	public static boolean updateTextLengthsFile() {
		return fetch("FileLengths.txt");
	}

	public static boolean updateTextCompletenessesFile() {
		return fetch("FileCompletenesses.txt");
	}

	public static boolean updateMushaf(String name) {
		return fetch(name);
	}

	/**
	 * True when the text is on the device, else whether downloading it succeeded.
	 */
	public static boolean retrieveText(String id) {
		// An existing file is used as it is; only updateText compares its length.
		return getTextFile(id).exists() || fetch(id);
	}

	/**
	 * Downloads the text again when its local length differs from its FileLengths.txt entry;
	 * false only when that download failed.
	 */
	public static boolean updateText(String id) {
		// id must be numeric, and its FileLengths.txt line must hold "id=length".
		String length = value("FileLengths.txt", Integer.parseInt(id));
		// Compared as strings against the byte length. File.length() is 0 for an absent file, so a
		// missing text is downloaded unless its listed length is "0".
		if (length.equals(String.valueOf(getTextFile(id).length()))) {
			return true;
		}
		return fetch(id);
	}

	/**
	 * The texts the local Files.txt lists; none when it is absent.
	 */
	public static QuranicTextIdentifier[] getTextsOnServer() {
		List<QuranicTextIdentifier> identifiers = new ArrayList<QuranicTextIdentifier>();
		for (String line : IOEssentials.readStrings(getTextFile("Files.txt"))) {
			// Blank lines are skipped, so a trailing newline in Files.txt does not fail parsing.
			if (!line.trim().isEmpty()) {
				identifiers.add(new QuranicTextIdentifier(line));
			}
		}
		return identifiers.toArray(new QuranicTextIdentifier[0]);
	}

	/** The text's completeness in percent, from FileCompletenesses.txt. */
	public static int getCompleteness(int id) {
		// The value must parse as an int, otherwise NumberFormatException is thrown.
		return Integer.parseInt(value("FileCompletenesses.txt", id));
	}

	/**
	 * Downloads the server's file over the local copy; IOEssentials.download replaces the copy
	 * only when the whole file arrived.
	 */
	private static boolean fetch(String name) {
		return IOEssentials.download(getTextFile(name), IOEssentials.toURL(SERVER_ROOT + name));
	}

	private static String value(String indexFile, int id) {
		return StringEssentials.splitStatement(IOEssentials.fetchLine(getTextFile(indexFile), id + 1), "=")[1].trim();
	}
}
