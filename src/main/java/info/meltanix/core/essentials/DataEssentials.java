package info.meltanix.core.essentials;

/**
 * Array helpers.
 */
public class DataEssentials {

	/**
	 * Returns a new array holding s followed by the elements of a.
	 */
	public static String[] insertAtBeginning(String[] a, String s) {
		String[] result = new String[a.length + 1];
		result[0] = s;
		// Shifts a by one slot: a[0] ends up in result[1], after s at index 0.
		System.arraycopy(a, 0, result, 1, a.length);
		return result;
	}
}
