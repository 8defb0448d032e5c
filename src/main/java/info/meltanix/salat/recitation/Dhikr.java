package info.meltanix.salat.recitation;

import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranicVerse;

/**
 * Consecutive verses to recite, with a cursor on the current one that the imam moves.
 */
public class Dhikr {

	private final QuranicVerse first;
	private final int count;
	/**
	 * A 0-based offset from first.
	 */
	private int position;

	public Dhikr(QuranicVerse verse) {
		this(verse, 1);
	}

	/**
	 * count is not checked. Verses are taken by consecutive index, so they may run into the next
	 * section.
	 */
	public Dhikr(QuranicVerse first, int count) {
		this.first = first;
		this.count = count;
	}

	public int getVerseCount() {
		return count;
	}

	/** The verses left, the current one included. */
	public synchronized int getNumberOfVersesRemaining() {
		return count - position;
	}

	public synchronized QuranicVerse getCurrentVerse() {
		// For example, with first at 2:255 (index 261) and position 2, this gives index 263, which
		// is 2:257.
		return Quran.getVerse(first.getIndex() + position);
	}

	/** Moves to the next verse; the imam calls it only while verses remain after the current one. */
	public synchronized void next() {
		position++;
	}

	/** Back to the first verse. */
	public synchronized void rewind() {
		position = 0;
	}
}
