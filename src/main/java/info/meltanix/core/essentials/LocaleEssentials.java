package info.meltanix.core.essentials;

import java.util.Locale;

/**
 * LANGUAGE_DEFAULT is read once when the class loads, so a later change of locale is not seen.
 */
public class LocaleEssentials {

	/** The default locale's language code, for example "en" or "ar". */
	public static final String LANGUAGE_DEFAULT = Locale.getDefault().getLanguage();
}
