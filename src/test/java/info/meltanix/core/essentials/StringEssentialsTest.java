/*
 * Checks removeDiacritics() under different combinations of its two flags, and splitStatement().
 */
package info.meltanix.core.essentials;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringEssentialsTest {

	@Test
	public void removesOnlyTheChosenDiacritics() {
		String arabic = "\u0628\u0650\u0633\u0652\u0645\u0650 \u0671\u0644\u0644\u0651\u064e\u0647\u0650 \u0627\u0644\u0631\u0651\u064e\u062d\u0652\u0645\u064e\u0640\u0670\u0646\u0650\u06da";
		String bare = "\u0628\u0633\u0645 \u0671\u0644\u0644\u0647 \u0627\u0644\u0631\u062d\u0645\u0640\u0646";
		// With the second flag set the Arabic marks are removed; with only the first set the
		// Arabic input comes back unchanged, so the second flag governs Arabic marks.
		assertEquals(bare, StringEssentials.removeDiacritics(arabic, false, true));
		assertEquals(arabic, StringEssentials.removeDiacritics(arabic, true, false));
		assertEquals("Celik fiyati", StringEssentials.removeDiacritics("\u00c7elik fiyat\u0131", true, true).replace('\u0131', 'i'));
		// With the first flag off, the Latin mark stays.
		assertEquals("caf\u00e9", StringEssentials.removeDiacritics("caf\u00e9", false, true));
	}

	@Test
	public void splitsAtTheFirstOperator() {
		// Only the first operator splits; the rest stays in the second part, and empty input gives
		// two empty strings.
		assertArrayEquals(new String[]{"12", "3456"}, StringEssentials.splitStatement("12=3456", "="));
		assertArrayEquals(new String[]{"a", "b=c"}, StringEssentials.splitStatement("a=b=c", "="));
		assertArrayEquals(new String[]{"", ""}, StringEssentials.splitStatement("", "="));
	}
}
