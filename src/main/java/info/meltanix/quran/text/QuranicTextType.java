package info.meltanix.quran.text;

/**
 * The kind of a text, by the index Files.txt gives it.
 */
public enum QuranicTextType {

	TRANSLATION(0, "Translation"),
	COMMENTARY(1, "Commentary"),
	TRANSLITERATION(2, "Transliteration"),
	WORD_BY_WORD(3, "Word by word"),
	OTHER(4, "Other");

	public final int index;
	private final String name;

	QuranicTextType(int index, String name) {
		this.index = index;
		this.name = name;
	}

	public static QuranicTextType get(int index) {
		// Picks by position in values(), not by the index field, so the declaration order must
		// match each index.
		return values()[index];
	}

	@Override
	public String toString() {
		return name;
	}
}
