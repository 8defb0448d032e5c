/*
 * Checks verse lookup both by zero-based global index and by section and verse number, moving
 * between verses inside one section, and saving and loading bookmarks through a string and through
 * a file. The tests share no state, and the bookmark test deletes its temporary file before its
 * last checks.
 */
package info.meltanix.quran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import info.meltanix.quran.bookmark.QuranicBookmark;
import info.meltanix.quran.bookmark.QuranicBookmarkList;

import java.io.File;

import org.junit.Test;

public class QuranTest {

	@Test
	public void findsVersesByIndexAndBySectionAtTheEdges() {
		// Each row is {index, section, verse}. Index 0 is verse 1:1. Indices 6 and 7 fall on
		// either side of the end of section 1, which has 7 verses. Index 6235 is 114:6, the last
		// verse.
		int[][] edges = {{0, 1, 1}, {6, 1, 7}, {7, 2, 1}, {6235, 114, 6}};
		for (int[] e : edges) {
			QuranicVerse v = Quran.getVerse(e[0]);
			assertEquals(e[1] + ":" + e[2], v.getSectionNumber() + ":" + v.getVerseNumber());
			// Looking up by section and verse must give back the same index, so both directions
			// are checked at each edge.
			assertEquals(e[0], Quran.getVerse(e[1], e[2]).getIndex());
		}
		// Values just outside the ranges give null instead of an exception: index -1 and 6236,
		// verse 8 of section 1, verse 0, section 0 and section 115.
		assertNull(Quran.getVerse(-1));
		assertNull(Quran.getVerse(6236));
		assertNull(Quran.getVerse(1, 8));
		assertNull(Quran.getVerse(2, 0));
		assertNull(Quran.getVerse(0, 1));
		assertNull(Quran.getVerse(115, 1));
	}

	@Test
	public void movesWithinASectionOnly() {
		QuranicVerse last = Quran.getVerse(1, 7);
		QuranicVerse first = Quran.getVerse(2, 1);
		assertNull(last.getNextVerseInSection());
		assertNull(first.getPreviousVerseInSection());
		assertEquals(Quran.getVerse(1, 6), last.getPreviousVerseInSection());
		assertEquals(Quran.getVerse(2, 2), first.getNextVerseInSection());
		assertEquals(0, last.getNumberOfRemainingVersesInSection());
		// The count leaves out the verse itself: 2:1 plus 285 remaining means section 2 has 286
		// verses.
		assertEquals(285, first.getNumberOfRemainingVersesInSection());
		assertEquals("Al-Baqara 2:255", Quran.getVerse(2, 255).toLongNotationString());
	}

	@Test
	public void bookmarksRoundTripOnePerVerse() throws Exception {
		QuranicBookmarkList list = new QuranicBookmarkList();
		// An empty string loads as an empty list, and an empty list saves as an empty string.
		list.loadBookmarks("");
		assertTrue(list.isEmpty());
		assertEquals("", list.saveBookmarks());

		list.addBookmark(new QuranicBookmark(Quran.getVerse(0), "first"));
		// A second bookmark on verse 0 replaces the first. Its note holds |, ; and = so the round
		// trip shows these characters survive saving and loading.
		list.addBookmark(new QuranicBookmark(Quran.getVerse(0), "a|b;c=d|"));
		list.addBookmark(new QuranicBookmark(Quran.getVerse(6235), ""));
		list.addBookmark(new QuranicBookmark(Quran.getVerse(7), "gone"));
		// Verse 7 is added and then removed, which leaves two bookmarks.
		list.removeFromBookmarks(Quran.getVerse(7));

		File f = File.createTempFile("bookmarks", ".txt");
		list.saveBookmarks(f);
		QuranicBookmarkList loaded = new QuranicBookmarkList();
		loaded.loadBookmarks(f);
		assertEquals(list.saveBookmarks(), loaded.saveBookmarks());
		assertEquals(2, loaded.getBookmarks().size());
		assertEquals(Quran.getVerse(0), loaded.getBookmarks().get(0).getVerse());
		assertEquals("a|b;c=d|", loaded.getBookmarks().get(0).getNote());
		assertEquals("", loaded.getBookmarks().get(1).getNote());
		assertTrue(loaded.contains(Quran.getVerse(6235)));
		assertFalse(loaded.contains(Quran.getVerse(7)));

		f.delete();
		// Loading from a file that no longer exists gives an empty list and does not fail, and so
		// does a null string.
		loaded.loadBookmarks(f);
		assertTrue(loaded.isEmpty());
		list.loadBookmarks((String) null);
		assertTrue(list.isEmpty());
	}
}
