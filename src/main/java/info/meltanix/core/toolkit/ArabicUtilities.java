package info.meltanix.core.toolkit;

/**
 * Arabic text helpers: detecting Arabic letters and reshaping Arabic text into contextual
 * presentation forms for devices whose text renderer cannot shape Arabic.
 */
public final class ArabicUtilities {

	/** Rows of {base, isolated, final, initial, medial}; 0 where a form does not exist. */
	private static final int[][] FORMS = {
		{0x0621, 0xFE80, 0, 0, 0},
		{0x0622, 0xFE81, 0xFE82, 0, 0},
		{0x0623, 0xFE83, 0xFE84, 0, 0},
		{0x0624, 0xFE85, 0xFE86, 0, 0},
		{0x0625, 0xFE87, 0xFE88, 0, 0},
		{0x0626, 0xFE89, 0xFE8A, 0xFE8B, 0xFE8C},
		{0x0627, 0xFE8D, 0xFE8E, 0, 0},
		{0x0628, 0xFE8F, 0xFE90, 0xFE91, 0xFE92},
		{0x0629, 0xFE93, 0xFE94, 0, 0},
		{0x062A, 0xFE95, 0xFE96, 0xFE97, 0xFE98},
		{0x062B, 0xFE99, 0xFE9A, 0xFE9B, 0xFE9C},
		{0x062C, 0xFE9D, 0xFE9E, 0xFE9F, 0xFEA0},
		{0x062D, 0xFEA1, 0xFEA2, 0xFEA3, 0xFEA4},
		{0x062E, 0xFEA5, 0xFEA6, 0xFEA7, 0xFEA8},
		{0x062F, 0xFEA9, 0xFEAA, 0, 0},
		{0x0630, 0xFEAB, 0xFEAC, 0, 0},
		{0x0631, 0xFEAD, 0xFEAE, 0, 0},
		{0x0632, 0xFEAF, 0xFEB0, 0, 0},
		{0x0633, 0xFEB1, 0xFEB2, 0xFEB3, 0xFEB4},
		{0x0634, 0xFEB5, 0xFEB6, 0xFEB7, 0xFEB8},
		{0x0635, 0xFEB9, 0xFEBA, 0xFEBB, 0xFEBC},
		{0x0636, 0xFEBD, 0xFEBE, 0xFEBF, 0xFEC0},
		{0x0637, 0xFEC1, 0xFEC2, 0xFEC3, 0xFEC4},
		{0x0638, 0xFEC5, 0xFEC6, 0xFEC7, 0xFEC8},
		{0x0639, 0xFEC9, 0xFECA, 0xFECB, 0xFECC},
		{0x063A, 0xFECD, 0xFECE, 0xFECF, 0xFED0},
		{0x0641, 0xFED1, 0xFED2, 0xFED3, 0xFED4},
		{0x0642, 0xFED5, 0xFED6, 0xFED7, 0xFED8},
		{0x0643, 0xFED9, 0xFEDA, 0xFEDB, 0xFEDC},
		{0x0644, 0xFEDD, 0xFEDE, 0xFEDF, 0xFEE0},
		{0x0645, 0xFEE1, 0xFEE2, 0xFEE3, 0xFEE4},
		{0x0646, 0xFEE5, 0xFEE6, 0xFEE7, 0xFEE8},
		{0x0647, 0xFEE9, 0xFEEA, 0xFEEB, 0xFEEC},
		{0x0648, 0xFEED, 0xFEEE, 0, 0},
		{0x0649, 0xFEEF, 0xFEF0, 0, 0},
		{0x064A, 0xFEF1, 0xFEF2, 0xFEF3, 0xFEF4},
		{0x0671, 0xFB50, 0xFB51, 0, 0},
		{0x067E, 0xFB56, 0xFB57, 0xFB58, 0xFB59},
		{0x0686, 0xFB7A, 0xFB7B, 0xFB7C, 0xFB7D},
		{0x0698, 0xFB8A, 0xFB8B, 0, 0},
		{0x06A9, 0xFB8E, 0xFB8F, 0xFB90, 0xFB91},
		{0x06AF, 0xFB92, 0xFB93, 0xFB94, 0xFB95},
		{0x06CC, 0xFBFC, 0xFBFD, 0xFBFE, 0xFBFF},
	};

	/** Alef variants that form a ligature after lam, with their {isolated, final} lam-alef forms. */
	private static final int[][] LAM_ALEF = {
		{0x0622, 0xFEF5, 0xFEF6},
		{0x0623, 0xFEF7, 0xFEF8},
		{0x0625, 0xFEF9, 0xFEFA},
		{0x0627, 0xFEFB, 0xFEFC},
	};

	private static final char TATWEEL = 0x0640;
	private static final char LAM = 0x0644;

	private ArabicUtilities() {
	}

	/**
	 * Tells whether the text holds at least one Arabic letter (Arabic block or Arabic
	 * presentation forms); diacritics, digits and punctuation do not count. Null or empty gives
	 * false.
	 */
	public static boolean hasArabicLetters(String s) {
		if (s == null) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			boolean arabic = (c >= 0x0600 && c <= 0x06FF) || (c >= 0xFB50 && c <= 0xFDFF)
					|| (c >= 0xFE70 && c <= 0xFEFF);
			// Tatweel is left out because it counts as a letter but is only a joining stroke.
			if (arabic && c != TATWEEL && Character.isLetter(c)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces Arabic letters with their isolated, initial, medial or final presentation forms,
	 * and lam followed by alef with the lam-alef ligature, keeping logical order. Diacritics and
	 * other combining marks stay in place and do not break joining; letters without a known form
	 * are kept as they are. Null gives null.
	 */
	public static String reshapeSentence(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder out = new StringBuilder(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			// Only letters in FORMS are reshaped. Anything else, tatweel and marks included, is
			// copied through.
			int[] row = row(c);
			if (row == null) {
				out.append(c);
				continue;
			}
			// A letter joins the one before only when it has a final form and the previous base
			// letter has an initial form or is tatweel. Marks between them are skipped.
			boolean joinPrev = row[2] != 0 && joinsNext(s, prevBase(s, i));
			int next = nextBase(s, i);
			// A lam followed by an alef variant, with any marks between, becomes one ligature. The
			// bound keeps charAt in range when only marks follow the lam.
			if (c == LAM && next < n) {
				int[] lig = lamAlef(s.charAt(next));
				if (lig != null) {
					// The ligature has only isolated and final forms, because alef never joins the
					// next letter.
					out.append((char) (joinPrev ? lig[2] : lig[1]));
					// Marks between lam and alef follow the ligature; moving i to next consumes
					// the alef.
					out.append(s, i + 1, next);
					i = next;
					continue;
				}
			}
			// A letter joins forward only when it has an initial form and the next base letter has
			// a final form or is tatweel.
			boolean joinNext = row[3] != 0 && joinsPrev(s, next);
			// Example: beh between two other behs takes its medial form, U+FE92.
			int form = joinPrev ? (joinNext ? row[4] : row[2]) : (joinNext ? row[3] : row[1]);
			out.append((char) form);
		}
		return out.toString();
	}

	/**
	 * A linear scan over the 43 rows, giving null for characters without forms.
	 */
	private static int[] row(char c) {
		for (int[] row : FORMS) {
			if (row[0] == c) {
				return row;
			}
		}
		return null;
	}

	private static int[] lamAlef(char c) {
		for (int[] lig : LAM_ALEF) {
			if (lig[0] == c) {
				return lig;
			}
		}
		return null;
	}

	/**
	 * Nonspacing marks such as harakat are skipped when looking for neighbours, so they do not
	 * break joining.
	 */
	private static boolean isTransparent(char c) {
		return Character.getType(c) == Character.NON_SPACING_MARK;
	}

	/**
	 * Gives -1 when only marks come before i.
	 */
	private static int prevBase(String s, int i) {
		int j = i - 1;
		while (j >= 0 && isTransparent(s.charAt(j))) {
			j--;
		}
		return j;
	}

	/**
	 * Gives s.length() when only marks come after i.
	 */
	private static int nextBase(String s, int i) {
		int j = i + 1;
		while (j < s.length() && isTransparent(s.charAt(j))) {
			j++;
		}
		return j;
	}

	/** Whether the character at index j (if any) connects to the letter after it. */
	private static boolean joinsNext(String s, int j) {
		return j >= 0 && joins(s.charAt(j), 3);
	}

	/** Whether the character at index j (if any) connects to the letter before it. */
	private static boolean joinsPrev(String s, int j) {
		return j < s.length() && joins(s.charAt(j), 2);
	}

	/**
	 * form is a column of FORMS: 3 tests for an initial form and 2 for a final one. Tatweel joins
	 * both ways.
	 */
	private static boolean joins(char c, int form) {
		int[] row = row(c);
		return c == TATWEEL || (row != null && row[form] != 0);
	}
}
