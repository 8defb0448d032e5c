package info.meltanix.quran.text;

import info.meltanix.core.essentials.LanguageEssentials;

import java.util.Locale;

/**
 * A text as a line of Files.txt describes it: "id;languageCode;typeIndex;author".
 */
public class QuranicTextIdentifier {

	private final int id;
	private final String languageCode;
	private final QuranicTextType type;
	private final String author;

	public QuranicTextIdentifier(String line) {
		// The limit of 4 keeps any ';' in the author: "3;tr;0;A;B" gives the author "A;B".
		String[] fields = line.split(";", 4);
		// The id and type index are trimmed; the language code is not.
		id = Integer.parseInt(fields[0].trim());
		languageCode = fields[1];
		// Only 0..4 are valid; any other index throws from QuranicTextType.get.
		type = QuranicTextType.get(Integer.parseInt(fields[2].trim()));
		author = fields.length < 4 || fields[3].isEmpty() ? "?" : fields[3];
	}

	public int getID() {
		return id;
	}

	public String getLanguageCode() {
		return languageCode;
	}

	/** The language's name in English, for example "Turkish" for "tr". */
	public String getLanguage() {
		return new Locale(languageCode).getDisplayLanguage(Locale.ENGLISH);
	}

	/** The author, or "?" when unknown. */
	public String getAuthor() {
		return author;
	}

	public QuranicTextType getType() {
		return type;
	}

	public boolean isRightToLeft() {
		return LanguageEssentials.isRightToLeftLanguage(languageCode);
	}

	/** "Language - Type - Author" */
	@Override
	public String toString() {
		return getLanguage() + " - " + type + " - " + author;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the id alone.
		return o instanceof QuranicTextIdentifier && ((QuranicTextIdentifier) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
