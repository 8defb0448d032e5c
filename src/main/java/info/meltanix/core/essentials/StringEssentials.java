package info.meltanix.core.essentials;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;

public class StringEssentials {

	/**
	 * Same as the List form; Arrays.asList is a view of parts.
	 */
	public static String glue(String[] parts, String separator) {
		return glue(Arrays.asList(parts), separator);
	}

	/**
	 * Joins the parts with the separator between them, for example "1/2/3".
	 */
	public static String glue(List<String> parts, String separator) {
		StringBuilder sb = new StringBuilder();
		// Empty parts give "", and null elements append as "null".
		for (int i = 0; i < parts.size(); i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts.get(i));
		}
		return sb.toString();
	}

	/**
	 * Drops the Latin combining marks (accents) when latin is set, and the Arabic harakat
	 * (U+064B to U+065F, U+0670 and the Quranic marks U+06D6 to U+06ED) when arabic is set.
	 */
	public static String removeDiacritics(String text, boolean latin, boolean arabic) {
		if (text == null) {
			return null;
		}
		if (latin) {
			// Only Latin letters are decomposed, so the order of the Arabic marks is kept.
			StringBuilder sb = new StringBuilder();
			for (char c : text.toCharArray()) {
				String letter = String.valueOf(c);
				// NFD is applied only below U+0250 and in U+1E00 to U+1EFF. For example, "é"
				// becomes "e" plus U+0301, which the next step removes.
				sb.append(c < '\u0250' || c >= '\u1E00' && c <= '\u1EFF' ? Normalizer.normalize(letter, Normalizer.Form.NFD) : letter);
			}
			text = sb.toString().replaceAll("[\\u0300-\\u036F]", "");
		}
		if (arabic) {
			text = text.replaceAll("[\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]", "");
		}
		return text;
	}

	/**
	 * Splits a statement such as "key=value" at the first operator. Without the operator the
	 * right side is empty.
	 */
	public static String[] splitStatement(String s, String op) {
		// An empty op matches at 0, giving {"", s}.
		int i = s.indexOf(op);
		if (i < 0) {
			return new String[]{s, ""};
		}
		return new String[]{s.substring(0, i), s.substring(i + op.length())};
	}
}
