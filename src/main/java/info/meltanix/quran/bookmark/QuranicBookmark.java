package info.meltanix.quran.bookmark;

import info.meltanix.quran.QuranicVerse;

/**
 * A bookmarked verse and the note written for it.
 */
public class QuranicBookmark {

	/**
	 * Immutable: to change a note, add a new bookmark for the same verse.
	 */
	private final QuranicVerse verse;
	private final String note;

	public QuranicBookmark(QuranicVerse verse, String note) {
		this.verse = verse;
		this.note = note;
	}

	public QuranicVerse getVerse() {
		return verse;
	}

	public String getNote() {
		return note;
	}
}
