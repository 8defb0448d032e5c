package info.meltanix.core.essentials;

import java.util.Arrays;
import java.util.List;

public class LanguageEssentials {

	private static final List<String> RIGHT_TO_LEFT = Arrays.asList("ar", "fa", "ur", "he", "ps", "sd", "ug", "yi", "dv");

	public static class Character {
		/** Arabic letter alef, as a String so that it can replace a character in a text. */
		public static final String ALEPH = "\u0627";
	}

	/**
	 * Whether a language code names a language written from right to left.
	 */
	public static boolean isRightToLeftLanguage(String code) {
		// Only exact codes match, so "ar-SA", "AR" and null give false.
		return RIGHT_TO_LEFT.contains(code);
	}
}
