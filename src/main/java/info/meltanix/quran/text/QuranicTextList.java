package info.meltanix.quran.text;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The open texts, kept sorted by order. Thread-safe: the list is filled off the UI thread.
 */
public class QuranicTextList {

	/**
	 * Static, so there is one list per process, and every access takes the class lock.
	 */
	private static final List<QuranicText> texts = new ArrayList<QuranicText>();

	public static synchronized void removeAll() {
		texts.clear();
	}

	public static synchronized void addText(QuranicText text) {
		texts.add(text);
		// Re-sorting on every add keeps getTextByOrder positional. The sort is stable, so texts
		// that compare equal stay in insertion order.
		Collections.sort(texts);
	}

	/**
	 * The n-th open text by order (0 is the first), or null when there are not that many. When
	 * the orders have no gaps, this is the text whose order is n.
	 */
	public static synchronized QuranicText getTextByOrder(int n) {
		// Out of range, negatives included, gives null rather than throwing.
		return n >= 0 && n < texts.size() ? texts.get(n) : null;
	}

	public static synchronized QuranicText getTextByIdentifier(QuranicTextIdentifier identifier) {
		for (QuranicText text : texts) {
			if (text.getIdentifier().equals(identifier)) {
				return text;
			}
		}
		return null;
	}

	public static synchronized int getTextCount() {
		return texts.size();
	}
}
