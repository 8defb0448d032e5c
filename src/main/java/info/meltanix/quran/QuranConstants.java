/*
 * Looks up fixed metadata for each section, given its 1-based number: Arabic or transliterated
 * name, English meaning, revelation order, verse count and whether it is Meccan. Each table is a
 * parallel array in section order, so every getter reads entry no - 1. An out-of-range number
 * surfaces as ArrayIndexOutOfBoundsException, either from that read or, in isMeccanSection, thrown
 * explicitly. The formatted-name methods build numbered lists for display on top of
 * getSectionName.
 */
package info.meltanix.quran;

import info.meltanix.core.essentials.LocaleEssentials;

/**
 * Standard metadata of the 114 sections (surahs) of the Quran: Arabic and transliterated names,
 * English meanings, chronological revelation order, Meccan/Medinan classification and Hafs verse
 * counts. All section numbers are 1-based (1..114).
 */
public final class QuranConstants {

	/**
	 * Bound for the range check in isMeccanSection and the length of the formatted name lists;
	 * every table below holds this many entries.
	 */
	private static final int SECTION_COUNT = 114;

	/**
	 * Entry i is the Arabic name of section i + 1, returned by getSectionName only when lang is
	 * exactly "ar".
	 */
	private static final String[] NAMES_AR = {
		"الفاتحة", "البقرة", "آل عمران", "النساء", "المائدة", "الأنعام", "الأعراف", "الأنفال", "التوبة", "يونس",
		"هود", "يوسف", "الرعد", "إبراهيم", "الحجر", "النحل", "الإسراء", "الكهف", "مريم", "طه",
		"الأنبياء", "الحج", "المؤمنون", "النور", "الفرقان", "الشعراء", "النمل", "القصص", "العنكبوت", "الروم",
		"لقمان", "السجدة", "الأحزاب", "سبأ", "فاطر", "يس", "الصافات", "ص", "الزمر", "غافر",
		"فصلت", "الشورى", "الزخرف", "الدخان", "الجاثية", "الأحقاف", "محمد", "الفتح", "الحجرات", "ق",
		"الذاريات", "الطور", "النجم", "القمر", "الرحمن", "الواقعة", "الحديد", "المجادلة", "الحشر", "الممتحنة",
		"الصف", "الجمعة", "المنافقون", "التغابن", "الطلاق", "التحريم", "الملك", "القلم", "الحاقة", "المعارج",
		"نوح", "الجن", "المزمل", "المدثر", "القيامة", "الإنسان", "المرسلات", "النبأ", "النازعات", "عبس",
		"التكوير", "الانفطار", "المطففين", "الانشقاق", "البروج", "الطارق", "الأعلى", "الغاشية", "الفجر", "البلد",
		"الشمس", "الليل", "الضحى", "الشرح", "التين", "العلق", "القدر", "البينة", "الزلزلة", "العاديات",
		"القارعة", "التكاثر", "العصر", "الهمزة", "الفيل", "قريش", "الماعون", "الكوثر", "الكافرون", "النصر",
		"المسد", "الإخلاص", "الفلق", "الناس"
	};

	/**
	 * Transliterated names in section order; getSectionName returns these for any lang other than
	 * "ar", including null, and toLongNotationString uses them with the default language.
	 */
	private static final String[] NAMES = {
		"Al-Fatiha", "Al-Baqara", "Aal-Imran", "An-Nisa", "Al-Maida", "Al-Anam", "Al-Araf", "Al-Anfal", "At-Tawba", "Yunus",
		"Hud", "Yusuf", "Ar-Rad", "Ibrahim", "Al-Hijr", "An-Nahl", "Al-Isra", "Al-Kahf", "Maryam", "Ta-Ha",
		"Al-Anbiya", "Al-Hajj", "Al-Muminun", "An-Nur", "Al-Furqan", "Ash-Shuara", "An-Naml", "Al-Qasas", "Al-Ankabut", "Ar-Rum",
		"Luqman", "As-Sajda", "Al-Ahzab", "Saba", "Fatir", "Ya-Sin", "As-Saffat", "Sad", "Az-Zumar", "Ghafir",
		"Fussilat", "Ash-Shura", "Az-Zukhruf", "Ad-Dukhan", "Al-Jathiya", "Al-Ahqaf", "Muhammad", "Al-Fath", "Al-Hujurat", "Qaf",
		"Adh-Dhariyat", "At-Tur", "An-Najm", "Al-Qamar", "Ar-Rahman", "Al-Waqia", "Al-Hadid", "Al-Mujadila", "Al-Hashr", "Al-Mumtahana",
		"As-Saff", "Al-Jumua", "Al-Munafiqun", "At-Taghabun", "At-Talaq", "At-Tahrim", "Al-Mulk", "Al-Qalam", "Al-Haqqa", "Al-Maarij",
		"Nuh", "Al-Jinn", "Al-Muzzammil", "Al-Muddaththir", "Al-Qiyama", "Al-Insan", "Al-Mursalat", "An-Naba", "An-Naziat", "Abasa",
		"At-Takwir", "Al-Infitar", "Al-Mutaffifin", "Al-Inshiqaq", "Al-Buruj", "At-Tariq", "Al-Ala", "Al-Ghashiya", "Al-Fajr", "Al-Balad",
		"Ash-Shams", "Al-Lail", "Ad-Duha", "Ash-Sharh", "At-Tin", "Al-Alaq", "Al-Qadr", "Al-Bayyina", "Az-Zalzala", "Al-Adiyat",
		"Al-Qaria", "At-Takathur", "Al-Asr", "Al-Humaza", "Al-Fil", "Quraish", "Al-Maun", "Al-Kawthar", "Al-Kafirun", "An-Nasr",
		"Al-Masad", "Al-Ikhlas", "Al-Falaq", "An-Nas"
	};

	/**
	 * English meaning of section i + 1, in the same order as the name tables, so their entries
	 * must stay aligned.
	 */
	private static final String[] MEANINGS = {
		"The Opening", "The Cow", "The Family of Imran", "The Women", "The Table Spread",
		"The Cattle", "The Heights", "The Spoils of War", "The Repentance", "Jonah",
		"Hud", "Joseph", "The Thunder", "Abraham", "The Rocky Tract",
		"The Bee", "The Night Journey", "The Cave", "Mary", "Ta-Ha",
		"The Prophets", "The Pilgrimage", "The Believers", "The Light", "The Criterion",
		"The Poets", "The Ant", "The Stories", "The Spider", "The Romans",
		"Luqman", "The Prostration", "The Combined Forces", "Sheba", "The Originator",
		"Ya-Sin", "Those Who Set the Ranks", "The Letter Sad", "The Troops", "The Forgiver",
		"Explained in Detail", "The Consultation", "The Ornaments of Gold", "The Smoke", "The Crouching",
		"The Wind-Curved Sandhills", "Muhammad", "The Victory", "The Rooms", "The Letter Qaf",
		"The Winnowing Winds", "The Mount", "The Star", "The Moon", "The Beneficent",
		"The Inevitable", "The Iron", "The Pleading Woman", "The Exile", "She That Is to Be Examined",
		"The Ranks", "The Congregation", "The Hypocrites", "The Mutual Disillusion", "The Divorce",
		"The Prohibition", "The Sovereignty", "The Pen", "The Reality", "The Ascending Stairways",
		"Noah", "The Jinn", "The Enshrouded One", "The Cloaked One", "The Resurrection",
		"Man", "The Emissaries", "The Tidings", "Those Who Drag Forth", "He Frowned",
		"The Overthrowing", "The Cleaving", "The Defrauding", "The Sundering", "The Mansions of the Stars",
		"The Nightcomer", "The Most High", "The Overwhelming", "The Dawn", "The City",
		"The Sun", "The Night", "The Morning Hours", "The Relief", "The Fig",
		"The Clot", "The Power", "The Clear Proof", "The Earthquake", "The Coursers",
		"The Calamity", "The Rivalry in World Increase", "The Declining Day", "The Traducer", "The Elephant",
		"Quraysh", "The Small Kindnesses", "The Abundance", "The Disbelievers", "The Divine Support",
		"The Palm Fiber", "The Sincerity", "The Daybreak", "Mankind"
	};

	/**
	 * Entry i is the position of section i + 1 in chronological order, for example index 95
	 * (section 96) holds 1.
	 */
	private static final int[] REVELATION_ORDER = {
		5, 87, 89, 92, 112, 55, 39, 88, 113, 51,
		52, 53, 96, 72, 54, 70, 50, 69, 44, 45,
		73, 103, 74, 102, 42, 47, 48, 49, 85, 84,
		57, 75, 90, 58, 43, 41, 56, 38, 59, 60,
		61, 62, 63, 64, 65, 66, 95, 111, 106, 34,
		67, 76, 23, 37, 97, 46, 94, 105, 101, 91,
		109, 110, 104, 108, 99, 107, 77, 2, 78, 79,
		71, 40, 3, 4, 31, 98, 33, 80, 81, 24,
		7, 82, 86, 83, 27, 36, 8, 68, 10, 35,
		26, 9, 11, 12, 28, 1, 25, 100, 93, 14,
		30, 16, 13, 32, 19, 29, 17, 15, 18, 114,
		6, 22, 20, 21
	};

	/**
	 * Verse count of section i + 1; for example index 1 (section 2) holds 286. QuranicVerse uses
	 * it to tell whether a verse has a successor in its section.
	 */
	private static final int[] VERSE_COUNTS = {
		7, 286, 200, 176, 120, 165, 206, 75, 129, 109,
		123, 111, 43, 52, 99, 128, 111, 110, 98, 135,
		112, 78, 118, 64, 77, 227, 93, 88, 69, 60,
		34, 30, 73, 54, 45, 83, 182, 88, 75, 85,
		54, 53, 89, 59, 37, 35, 38, 29, 18, 45,
		60, 49, 62, 55, 78, 96, 29, 22, 24, 13,
		14, 11, 11, 18, 12, 12, 30, 52, 52, 44,
		28, 28, 20, 56, 40, 31, 50, 40, 46, 42,
		29, 19, 36, 25, 22, 17, 19, 26, 30, 20,
		15, 21, 11, 8, 8, 19, 5, 8, 8, 11,
		11, 8, 3, 9, 5, 4, 7, 3, 6, 3,
		5, 4, 5, 6
	};

	/** Sections revealed in Medina (Tanzil classification); all others are Meccan. */
	private static final int[] MEDINAN_SECTIONS = {
		2, 3, 4, 5, 8, 9, 13, 22, 24, 33, 47, 48, 49, 55, 57, 58, 59, 60, 61, 62,
		63, 64, 65, 66, 76, 98, 99, 110
	};

	/**
	 * Holds only static lookups, so no instances are made.
	 */
	private QuranConstants() {
	}

	public static String getSectionName(int no, String lang) {
		// "ar".equals(lang) rather than lang.equals("ar"), so a null lang gives the transliterated
		// name instead of a NullPointerException.
		return "ar".equals(lang) ? NAMES_AR[no - 1] : NAMES[no - 1];
	}

	public static String getSectionMeaning(int no) {
		// No range check: for example no = 0 reads index -1 and throws
		// ArrayIndexOutOfBoundsException.
		return MEANINGS[no - 1];
	}

	public static int getSectionRevelationOrder(int no) {
		return REVELATION_ORDER[no - 1];
	}

	/**
	 * True unless no is in MEDINAN_SECTIONS; for example 2 gives false and 1 gives true.
	 */
	public static boolean isMeccanSection(int no) {
		// Without this check an out-of-range number would find no Medinan match and wrongly come
		// out as Meccan.
		if (no < 1 || no > SECTION_COUNT) {
			// Thrown with index no - 1, so callers see the same exception type and index as the
			// array-based getters give.
			throw new ArrayIndexOutOfBoundsException(no - 1);
		}
		// Linear scan of the short, unordered Medinan list; the first match decides.
		for (int medinan : MEDINAN_SECTIONS) {
			if (medinan == no) {
				return false;
			}
		}
		return true;
	}

	public static int getVerseCount(int no) {
		// Also unchecked, so a bad number fails with ArrayIndexOutOfBoundsException.
		return VERSE_COUNTS[no - 1];
	}

	public static String[] getSectionNames_Formatted(String lang) {
		// One entry per section, with entry i - 1 for section i.
		String[] result = new String[SECTION_COUNT];
		for (int i = 1; i <= SECTION_COUNT; i++) {
			// Prefixes the section number, for example "1. Al-Fatiha" for any lang but "ar".
			result[i - 1] = i + ". " + getSectionName(i, lang);
		}
		return result;
	}

	public static String[] getSectionNames_Formatted() {
		// Uses the app's default language, the same one QuranicVerse.toLongNotationString names
		// sections with.
		return getSectionNames_Formatted(LocaleEssentials.LANGUAGE_DEFAULT);
	}
}
