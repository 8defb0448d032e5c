package info.meltanix.quran.bookmark;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.quran.Quran;
import info.meltanix.quran.QuranicVerse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Bookmarks, at most one per verse, in the order they were added. Saved as one line per
 * bookmark: the verse index, SEPARATOR, then the note (which may itself hold the separator, as a
 * line is split at its first one).
 */
public class QuranicBookmarkList {

	/**
	 * Load splits each line at its first occurrence of this, so the verse index before it must
	 * never contain it.
	 */
	private static final String SEPARATOR = "|";

	private final List<QuranicBookmark> bookmarks = new ArrayList<QuranicBookmark>();

	public boolean contains(QuranicVerse verse) {
		return indexOf(verse) >= 0;
	}

	/**
	 * Adds the bookmark, replacing the one its verse had.
	 */
	public void addBookmark(QuranicBookmark bookmark) {
		int i = indexOf(bookmark.getVerse());
		if (i >= 0) {
			// Replacing in place keeps the verse's original position and one bookmark per verse.
			bookmarks.set(i, bookmark);
		} else {
			bookmarks.add(bookmark);
		}
	}

	public void removeFromBookmarks(QuranicVerse verse) {
		int i = indexOf(verse);
		if (i >= 0) {
			bookmarks.remove(i);
		}
	}

	public boolean isEmpty() {
		return bookmarks.isEmpty();
	}

	/** The bookmarks, in the order they were added. */
	public List<QuranicBookmark> getBookmarks() {
		// The live list; changes made through it bypass the one-per-verse check.
		return bookmarks;
	}

	public String saveBookmarks() {
		StringBuilder s = new StringBuilder();
		for (QuranicBookmark bookmark : bookmarks) {
			// The newline goes only between entries, so an empty list saves as "".
			if (s.length() > 0) {
				s.append('\n');
			}
			s.append(bookmark.getVerse().getIndex()).append(SEPARATOR).append(bookmark.getNote());
		}
		return s.toString();
	}

	public void saveBookmarks(File f) {
		IOEssentials.write(saveBookmarks(), f, false);
	}

	/**
	 * Replaces the list with the saved bookmarks; null or "" give an empty list.
	 */
	public void loadBookmarks(String saved) {
		bookmarks.clear();
		if (saved != null) {
			// "" splits into one empty line, which load skips because it has no separator.
			load(saved.split("\n"));
		}
	}

	/**
	 * Replaces the list with the bookmarks saved in f; an absent file gives an empty list.
	 */
	public void loadBookmarks(File f) {
		bookmarks.clear();
		load(IOEssentials.readStrings(f));
	}

	private void load(String[] lines) {
		for (String line : lines) {
			int i = line.indexOf(SEPARATOR);
			// Skips lines without a separator or with nothing before it. A non-numeric index
			// throws NumberFormatException. For a duplicate index, the later note wins at the
			// first position.
			if (i > 0) {
				QuranicVerse verse = Quran.getVerse(Integer.parseInt(line.substring(0, i)));
				addBookmark(new QuranicBookmark(verse, line.substring(i + SEPARATOR.length())));
			}
		}
	}

	private int indexOf(QuranicVerse verse) {
		for (int i = 0; i < bookmarks.size(); i++) {
			// Verse equality is by index only.
			if (bookmarks.get(i).getVerse().equals(verse)) {
				return i;
			}
		}
		return -1;
	}
}
