package info.meltanix.quran;

import info.meltanix.core.essentials.LocaleEssentials;

/**
 * A verse, by its index in the whole Quran (0 is 1:1, 6235 is 114:6).
 */
public class QuranicVerse {

	/**
	 * The index is 0-based over the whole Quran; section and verse are 1-based. The constructor
	 * does not check that they agree.
	 */
	private final int index;
	private final int section;
	private final int verse;

	/**
	 * Package-private, so verses are created only inside this package.
	 */
	QuranicVerse(int index, int section, int verse) {
		this.index = index;
		this.section = section;
		this.verse = verse;
	}

	public int getIndex() {
		return index;
	}

	public int getSectionNumber() {
		return section;
	}

	public int getVerseNumber() {
		return verse;
	}

	/**
	 * This verse's line of the current mushaf.
	 */
	public String getContent() {
		return Quran.getVerseContent(this);
	}

	public int getNumberOfRemainingVersesInSection() {
		// For example, 2:286 gives 0 and 2:250 gives 36.
		return QuranConstants.getVerseCount(section) - verse;
	}

	public QuranicVerse getPreviousVerseInSection() {
		// Relies on consecutive indices within a section. Verse 1 gives null, never the previous
		// section's last verse.
		return verse > 1 ? Quran.getVerse(index - 1) : null;
	}

	public QuranicVerse getNextVerseInSection() {
		return getNumberOfRemainingVersesInSection() > 0 ? Quran.getVerse(index + 1) : null;
	}

	/**
	 * The section's name and the verse's notation, for example "Al-Baqara 2:255".
	 */
	public String toLongNotationString() {
		return QuranConstants.getSectionName(section, LocaleEssentials.LANGUAGE_DEFAULT) + " " + section + ":" + verse;
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hash use the index alone.
		return o instanceof QuranicVerse && ((QuranicVerse) o).index == index;
	}

	@Override
	public int hashCode() {
		return index;
	}

	@Override
	public String toString() {
		return section + ":" + verse;
	}
}
