package info.meltanix.salat.recitation;

/**
 * The reciters the app offers: the names of R.array.QuranReciters and, before " (", of
 * R.array.TextReciters.
 */
public class QuranReciterList {

	public static final QuranReciter AFASY = new QuranReciter("Mishary Al-Afasy", "Alafasy");

	/**
	 * These names must match the resource arrays named above exactly.
	 */
	private static final QuranReciter[] RECITERS = {
		AFASY,
		new QuranReciter("Saad Al-Ghamdi", "Ghamdi"),
		new QuranReciter("Ibrahim Walk", "IbrahimWalk")
	};

	/** The reciter of that name, or null for "" or an unknown name. */
	public static QuranReciter getReciterByName(String name) {
		for (QuranReciter r : RECITERS) {
			// Exact, case-sensitive match; null matches nothing and gives null.
			if (r.getName().equals(name)) {
				return r;
			}
		}
		return null;
	}
}
