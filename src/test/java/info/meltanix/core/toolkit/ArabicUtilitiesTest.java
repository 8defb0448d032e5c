package info.meltanix.core.toolkit;

import static org.junit.Assert.*;

import org.junit.Test;

public class ArabicUtilitiesTest {

	@Test
	public void detectsArabicLetters() {
		assertTrue(ArabicUtilities.hasArabicLetters("بسم الله"));
		// A presentation form counts as an Arabic letter.
		assertTrue(ArabicUtilities.hasArabicLetters("verse \uFEFB"));
		// Arabic-Indic digits are not letters.
		assertFalse(ArabicUtilities.hasArabicLetters("Hello 123 ١٢٣"));
		// Marks without a base letter are not letters either.
		assertFalse(ArabicUtilities.hasArabicLetters("\u064E\u0650\u0651"));
		assertFalse(ArabicUtilities.hasArabicLetters(""));
		// Null gives false rather than an exception.
		assertFalse(ArabicUtilities.hasArabicLetters(null));
	}

	@Test
	public void reshapesToPresentationForms() {
		// initial, medial, final; isolated letter
		assertEquals("\uFE91\uFEF4\uFE96", ArabicUtilities.reshapeSentence("بيت"));
		assertEquals("\uFE8F", ArabicUtilities.reshapeSentence("ب"));
		// dal and alef do not join the following letter
		assertEquals("\uFEA9\uFE8D\uFEAD", ArabicUtilities.reshapeSentence("دار"));
		// lam-alef ligature, isolated and final
		assertEquals("\uFEFB", ArabicUtilities.reshapeSentence("لا"));
		assertEquals("\uFEB3\uFEFC\uFEE1", ArabicUtilities.reshapeSentence("سلام"));
		// diacritics stay in place and keep the join; between lam and alef they follow the ligature
		assertEquals("\uFE91\u064E\uFEF4\u0652\uFE96\u064F",
				ArabicUtilities.reshapeSentence("بَيْتُ"));
		assertEquals("\uFEFB\u064E", ArabicUtilities.reshapeSentence("لَا"));
		// spaces break joining; Latin text and null are unchanged
		assertEquals("\uFE8F \uFE8F", ArabicUtilities.reshapeSentence("ب ب"));
		// Text without Arabic letters comes back unchanged; null comes back as null.
		assertEquals("Quran 2:255", ArabicUtilities.reshapeSentence("Quran 2:255"));
		assertNull(ArabicUtilities.reshapeSentence(null));
	}
}
