package info.meltanix.quran;

import info.meltanix.core.essentials.IOEssentials;
import info.meltanix.core.essentials.StringEssentials;
import info.meltanix.quran.text.QuranicTextManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The verses of the Quran and the text of the current mushaf, one verse a line.
 */
public class Quran {

	private static final int VERSE_COUNT = 6236;

	/** The index of each section's first verse; entry 114 is VERSE_COUNT. */
	private static final int[] SECTION_STARTS = new int[115];

	private static String mushaf = "QuranUthmani.txt";
	private static String[] lines;

	static {
		// A running sum: if section 1 has 7 verses, entry 1 is 7 and section 2 starts at index 7.
		for (int i = 1; i <= 114; i++) {
			SECTION_STARTS[i] = SECTION_STARTS[i - 1] + QuranConstants.getVerseCount(i);
		}
	}

	public static QuranicVerse getVerse(int index) {
		if (index < 0 || index >= VERSE_COUNT) {
			return null;
		}
		int section = 1;
		// Finds the first section that starts after index; the section before it holds the verse.
		// This takes at most 114 steps.
		while (SECTION_STARTS[section] <= index) {
			section++;
		}
		// Example: if section 1 has 7 verses, index 7 gives section 2, verse 1.
		return new QuranicVerse(index, section, index - SECTION_STARTS[section - 1] + 1);
	}

	public static QuranicVerse getVerse(int section, int verse) {
		// A section or verse out of range gives null rather than throwing.
		if (section < 1 || section > 114 || verse < 1 || verse > QuranConstants.getVerseCount(section)) {
			return null;
		}
		return new QuranicVerse(SECTION_STARTS[section - 1] + verse - 1, section, verse);
	}

	public static int getInSectionVerseCount(int section) {
		return QuranConstants.getVerseCount(section);
	}

	public static synchronized String getMushaf() {
		return mushaf;
	}

	public static synchronized void setMushaf(String name) {
		mushaf = name;
		// Dropping the cached lines makes the next read load the new mushaf.
		lines = null;
	}

	/**
	 * The verse's line of the current mushaf, or "" when there is none. The file is read once and
	 * kept until the mushaf changes.
	 */
	public static synchronized String getVerseContent(QuranicVerse verse) {
		String[] text = getLines();
		// A verse's index is its 0-based line in the file.
		return verse.getIndex() < text.length ? text[verse.getIndex()] : "";
	}

	private static synchronized String[] getLines() {
		// An empty result is read again on each call, so the text loads once the file appears.
		if (lines == null || lines.length == 0) {
			lines = IOEssentials.readStrings(QuranicTextManager.getTextFile(mushaf));
		}
		return lines;
	}

	/**
	 * Other verses whose mushaf text, without diacritics, shares at least two distinct words with
	 * the verse's: the ones sharing most first, at most 20.
	 */
	public static QuranicVerse[] getSimilarVerses(QuranicVerse verse) {
		String[] text = getLines();
		if (verse.getIndex() >= text.length) {
			return new QuranicVerse[0];
		}
		Set<String> words = words(text[verse.getIndex()]);
		final int[] shared = new int[text.length];
		List<Integer> found = new ArrayList<Integer>();
		for (int i = 0; i < text.length; i++) {
			if (i == verse.getIndex()) {
				continue;
			}
			Set<String> other = words(text[i]);
			// retainAll leaves the distinct words the two verses share; a repeated word counts
			// once.
			other.retainAll(words);
			shared[i] = other.size();
			if (shared[i] >= 2) {
				found.add(i);
			}
		}
		Collections.sort(found, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				// Most shared words come first. Ties keep verse order, because Collections.sort is
				// stable.
				return shared[b] - shared[a];
			}
		});
		QuranicVerse[] result = new QuranicVerse[Math.min(20, found.size())];
		for (int i = 0; i < result.length; i++) {
			result[i] = getVerse(found.get(i));
		}
		return result;
	}

	private static Set<String> words(String line) {
		// Only Arabic marks are stripped, and words are split on runs of whitespace.
		Set<String> words = new HashSet<String>(Arrays.asList(StringEssentials.removeDiacritics(line, false, true).split("\\s+")));
		// Leading whitespace yields an empty first token, which is dropped here.
		words.remove("");
		return words;
	}
}
