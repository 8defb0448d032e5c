/*
 * Tests Quran's reading of verse text and its similar-verse search, and QuranicTextManager's
 * downloads, against files the tests write into the app folder on external storage. clean removes
 * that folder and sets the mushaf to QuranUthmani.txt before each test. The download test serves a
 * temporary folder through FileServer. It then checks the index, length and completeness files,
 * the retrieval and update of single texts, and what stays on disk when a file is not served or
 * the server has stopped.
 */
package info.meltanix.quran;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.IOEssentialsAndroid;
import info.meltanix.quran.text.QuranicText;
import info.meltanix.quran.text.QuranicTextManager;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.FileServer;

@RunWith(RobolectricTestRunner.class)
public class QuranFilesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void clean() {
		delete(new File(IOEssentialsAndroid.PATH_EXTERNAL_STORAGE, "meltanix"));
		Quran.setMushaf("QuranUthmani.txt");
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				delete(c);
			}
		}
		f.delete();
	}

	private static void write(File f, String text) {
		IOEssentials.write(text, f, false);
	}

	@Test
	public void readsTheCurrentMushafOnceUntilItChanges() {
		write(QuranicTextManager.getTextFile("QuranUthmani.txt"), "uthmani 1\nuthmani 2\n");
		write(QuranicTextManager.getTextFile("QuranSimple.txt"), "simple 1\n");
		// Verse 1 is the file's second line.
		assertEquals("uthmani 2", Quran.getVerse(1).getContent());
		write(QuranicTextManager.getTextFile("QuranUthmani.txt"), "changed 1\n");
		// The rewritten file is not read again, so verse 0 still gives the first content until the
		// mushaf changes.
		assertEquals("uthmani 1", Quran.getVerse(0).getContent());

		Quran.setMushaf("QuranSimple.txt");
		assertEquals("QuranSimple.txt", Quran.getMushaf());
		assertEquals("simple 1", Quran.getVerse(0).getContent());
		// A verse past the file's last line has empty content, and so does every verse of a mushaf
		// that has no file.
		assertEquals("", Quran.getVerse(1).getContent());
		Quran.setMushaf("QuranLiteral_en.txt");
		assertEquals("", Quran.getVerse(0).getContent());
	}

	@Test
	public void findsVersesSharingTwoWordsMostFirstAtMostTwenty() {
		StringBuilder lines = new StringBuilder("كَتَبَ عِلْمٌ قلم\nكتب علم\nكتب علم قلم زيد\nكتب\nقلم قلم\n");
		for (int i = 0; i < 25; i++) {
			lines.append("علم قلم\n");
		}
		write(QuranicTextManager.getTextFile("QuranUthmani.txt"), lines.toString());
		List<QuranicVerse> similar = Arrays.asList(Quran.getSimilarVerses(Quran.getVerse(0)));
		assertEquals(20, similar.size());
		assertEquals(Quran.getVerse(2), similar.get(0));
		assertTrue(similar.contains(Quran.getVerse(1)));
		assertFalse(similar.contains(Quran.getVerse(0)));
		assertFalse(similar.contains(Quran.getVerse(3)));
		assertFalse(similar.contains(Quran.getVerse(4)));
	}

	@Test
	public void downloadsTextsAndKeepsOldCopiesOnFailure() throws Exception {
		File www = tmp.newFolder("www");
		write(new File(www, "texts/Files.txt"), "0;en;0;A\n1;ar;1;?\n");
		write(new File(www, "texts/FileLengths.txt"), "0=8\n1=6\n");
		write(new File(www, "texts/FileCompletenesses.txt"), "0=100\n1=15\n");
		write(new File(www, "texts/0"), "en 1\nen 2\n");
		write(new File(www, "texts/1"), "ar 1\n");
		File local0 = QuranicTextManager.getTextFile(0);
		File simple = QuranicTextManager.getTextFile("QuranSimple.txt");
		write(simple, "old\n");

		FileServer server = FileServer.start(www);
		try {
			assertTrue(QuranicTextManager.updateTextsFile());
			assertTrue(QuranicTextManager.updateTextLengthsFile());
			assertTrue(QuranicTextManager.updateTextCompletenessesFile());
			// The served index lists two texts, and text 1's completeness is 15.
			assertEquals(2, QuranicTextManager.getTextsOnServer().length);
			assertEquals(15, QuranicTextManager.getCompleteness(1));

			assertTrue(QuranicTextManager.retrieveText("0"));
			assertEquals("en 2", new QuranicText("0;0").getVerseContent(Quran.getVerse(1)));
			// "1;3" gives order 3, and the author "?" comes from text 1's line in the served
			// index.
			QuranicText ar = new QuranicText("1;3");
			assertEquals("?", ar.getIdentifier().getAuthor());
			assertEquals(3, ar.getOrder());
			write(local0, "kept\n");
			// Retrieving a text that is already on disk keeps the local copy.
			assertTrue(QuranicTextManager.retrieveText("0"));
			assertArrayEquals(new String[]{"kept"}, IOEssentials.readStrings(local0));

			// same length as FileLengths.txt gives: left alone; other length: fetched again
			write(local0, "same len");
			// "same len" is 8 bytes, which matches 0=8, so it stays; "other" is 5 bytes, so the
			// served copy is fetched again.
			QuranicTextManager.updateText("0");
			assertArrayEquals(new String[]{"same len"}, IOEssentials.readStrings(local0));
			write(local0, "other");
			QuranicTextManager.updateText("0");
			assertArrayEquals(new String[]{"en 1", "en 2"}, IOEssentials.readStrings(local0));

			// Text 2 is not served, so retrieval fails and no file is created; the mushaf is not
			// served either, so the old local copy remains.
			assertFalse(QuranicTextManager.retrieveText("2"));
			assertFalse(QuranicTextManager.getTextFile(2).exists());
			assertFalse(QuranicTextManager.updateMushaf("QuranSimple.txt"));
			assertArrayEquals(new String[]{"old"}, IOEssentials.readStrings(simple));
		} finally {
			server.stop();
		}
		// Once the server has stopped, the update fails and the index downloaded earlier still
		// lists two texts.
		assertFalse(QuranicTextManager.updateTextsFile());
		assertEquals(2, QuranicTextManager.getTextsOnServer().length);
	}
}
